// Stand-in for the Easy Android Animations library (not served): turns the view once about its vertical axis.
package com.easyandroidanimations.library;

import android.view.View;

public class FlipHorizontalAnimation extends Animation {
    public FlipHorizontalAnimation(View view) {
        super(view);
    }

    @Override
    public void animate() {
        view.setRotationY(0f);
        view.animate().rotationY(360f).setDuration(duration).start();
    }
}
