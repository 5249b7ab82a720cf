// Stand-in for Play Core 1.x OnCompleteListener: hears that a Task finished.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
