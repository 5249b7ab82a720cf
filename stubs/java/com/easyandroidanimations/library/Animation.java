// Stand-in for the Easy Android Animations library (not served): a view animation that AppUtils starts with animate().
package com.easyandroidanimations.library;

import android.view.View;

public abstract class Animation {
    protected final View view;
    protected long duration = 500;

    protected Animation(View view) {
        this.view = view;
    }

    public abstract void animate();
}
