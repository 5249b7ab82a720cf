package app.theme;

import android.app.ActivityManager;

/**
 * Abstract class to build a task descriptor.
 * <p>
 * Represents the values that an activity wants to describe itself in the Recents screen.
 */
public abstract class TaskDescriptors {
    /**
     * Creates a new ActivityManager.TaskDescription.Builder instance
     * to construct an ActivityManager.TaskDescription object.
     *
     * @return the new ActivityManager.TaskDescription.Builder instance created
     */
    public static ActivityManager.TaskDescription.Builder newBuilder() {
        // Each call returns a new, independent builder. This builder is available only from API
        // level 33.
        return new ActivityManager.TaskDescription.Builder();
    }
}
