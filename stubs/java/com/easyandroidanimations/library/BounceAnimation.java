// Stand-in for the Easy Android Animations library (not served): bounces the view up and down, then tells its listener.
package com.easyandroidanimations.library;

import android.view.View;

public class BounceAnimation extends Animation {
    private int numOfBounces = 3;
    private AnimationListener listener;

    public BounceAnimation(View view) {
        super(view);
    }

    public BounceAnimation setNumOfBounces(int numOfBounces) {
        this.numOfBounces = numOfBounces;
        return this;
    }

    public BounceAnimation setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public BounceAnimation setListener(AnimationListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void animate() {
        bounce(numOfBounces);
    }

    private void bounce(int left) {
        if (left <= 0) {
            if (listener != null) listener.onAnimationEnd(this);
            return;
        }
        float height = view.getHeight() / 4f;
        view.animate().translationY(-height).setDuration(duration / 2).withEndAction(() ->
                view.animate().translationY(0f).setDuration(duration / 2).withEndAction(() -> bounce(left - 1)).start()).start();
    }
}
