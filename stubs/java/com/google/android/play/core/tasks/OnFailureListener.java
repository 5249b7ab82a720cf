// Stand-in for Play Core 1.x OnFailureListener: hears that a Task failed.
package com.google.android.play.core.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
