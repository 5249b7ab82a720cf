// Stand-in for the what3words Java wrapper's convert-to-3wa request: coordinates (and a language) in, a ConvertTo3WA out.
package com.what3words.javawrapper.request;

import com.what3words.javawrapper.response.ConvertTo3WA;
import com.what3words.javawrapper.services.What3WordsV3Service;

public class ConvertTo3WARequest {

    private ConvertTo3WARequest() {
    }

    public static class Builder {
        private final What3WordsV3Service service;
        private final Coordinates coordinates;
        private String language;

        public Builder(What3WordsV3Service service, Coordinates coordinates) {
            this.service = service;
            this.coordinates = coordinates;
        }

        public Builder language(String language) {
            this.language = language;
            return this;
        }

        /**
         * Worked out on the device by the stub service rather than by the what3words API, so the
         * addresses differ from real ones.
         */
        public ConvertTo3WA execute() {
            return service.convertTo3wa(coordinates.lat, coordinates.lng, language);
        }
    }
}
