package app.release;

import java.util.List;

/**
 * One release of the changelog: its title and its lines of changes, in the order given.
 */
public final class Release {
    private final String title;
    private final List<String> changes;

    Release(String title, List<String> changes) {
        this.title = title;
        this.changes = changes;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getChanges() {
        return changes;
    }
}
