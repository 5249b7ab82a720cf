package app.release;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Release; each setter returns this so the calls can be chained.
 */
public final class ReleaseBuilder {
    private String title = "";
    private List<String> changes = new ArrayList<>();

    public ReleaseBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public ReleaseBuilder setChanges(List<String> changes) {
        this.changes = new ArrayList<>(changes);
        return this;
    }

    public Release build() {
        return new Release(title, changes);
    }
}
