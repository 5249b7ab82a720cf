/*
 * Builds a prefixed logging tag once at class load and returns it from getTag.
 */
package app.work;

import app.logging.WorkLogger;

public abstract class WorkConstraintsTrackerKt {

    private static final String TAG;

    public static final String getTag() {
        return TAG;
    }

    static {
        String tag = WorkLogger.tagWithPrefix("WorkConstraintsTracker");
        TAG = tag;
    }
}
