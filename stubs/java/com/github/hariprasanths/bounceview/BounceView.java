// Stand-in for BounceView (hariprasanths/Bounceview-Android): a press bounce on views and a bounce-in when a dialog shows.
package com.github.hariprasanths.bounceview;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

public final class BounceView {

    private static final float PUSH_IN_SCALE = 0.9f;
    private static final long DURATION = 200;

    private BounceView() {
    }

    /** The view shrinks while pressed and springs back on release; its clicks still go through. */
    public static void addAnimTo(View view) {
        view.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                v.animate().scaleX(PUSH_IN_SCALE).scaleY(PUSH_IN_SCALE).setDuration(DURATION).start();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                v.animate().scaleX(1f).scaleY(1f).setInterpolator(new OvershootInterpolator()).setDuration(DURATION).start();
            }
            return false;
        });
    }

    /** The dialog's window bounces in when it is shown (now, if it is showing already). */
    public static void addAnimTo(Dialog dialog) {
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        View decor = dialog.getWindow().getDecorView();
        if (dialog.isShowing()) {
            bounceIn(decor);
        } else {
            decor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    bounceIn(v);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    private static void bounceIn(View view) {
        view.setScaleX(PUSH_IN_SCALE);
        view.setScaleY(PUSH_IN_SCALE);
        view.animate().scaleX(1f).scaleY(1f).setInterpolator(new OvershootInterpolator()).setDuration(DURATION).start();
    }
}
