// Stand-in for the what3words Java wrapper's convert-to-coordinates request: a three word address in, a ConvertToCoordinates out.
package com.what3words.javawrapper.request;

import com.what3words.javawrapper.response.ConvertToCoordinates;
import com.what3words.javawrapper.services.What3WordsV3Service;

public class ConvertToCoordinatesRequest {

    private ConvertToCoordinatesRequest() {
    }

    public static class Builder {
        private final What3WordsV3Service service;
        private final String words;

        public Builder(What3WordsV3Service service, String words) {
            this.service = service;
            this.words = words;
        }

        public ConvertToCoordinates execute() {
            return service.convertToCoordinates(words);
        }
    }
}
