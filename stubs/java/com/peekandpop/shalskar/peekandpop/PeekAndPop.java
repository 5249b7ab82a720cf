// Stand-in for PeekAndPop (com.peekandpop.shalskar:peekandpop): shows the peek view over the activity while a long-click view is held.
package com.peekandpop.shalskar.peekandpop;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PeekAndPop {

    private static final int FLING_UPWARDS = 0;
    private static final int FLING_DOWNWARDS = 1;
    private static final int FLING_VELOCITY_THRESHOLD = 3000;

    private final Builder builder;
    private final FrameLayout peekLayout;
    private final View peekView;
    private boolean peeking;

    protected PeekAndPop(Builder builder) {
        this.builder = builder;
        Activity activity = builder.activity;
        float density = activity.getResources().getDisplayMetrics().density;
        peekLayout = new FrameLayout(activity);
        // A plain dimmed backdrop with the peek view shown at once, whereas the library by default
        // blurs the screen behind the peek view and animates the view in.
        peekLayout.setBackgroundColor(0x99000000);
        peekView = LayoutInflater.from(activity).inflate(builder.peekLayoutId, peekLayout, false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        int margin = (int) (40 * density);
        params.setMargins(margin, margin, margin, margin);
        peekLayout.addView(peekView, params);
        for (View view : builder.longClickViews) {
            view.setOnTouchListener(new PeekTouchListener(view, -1));
        }
    }

    public View getPeekView() {
        return peekView;
    }

    /** Takes the touch handling off the long-click views and closes a peek still shown. */
    public void destroy() {
        for (View view : builder.longClickViews) {
            view.setOnTouchListener(null);
        }
        if (peekLayout.getParent() != null) {
            ((ViewGroup) peekLayout.getParent()).removeView(peekLayout);
        }
        peeking = false;
    }

    private void peek(View longClickView, int position) {
        peeking = true;
        if (builder.parentViewGroup != null) {
            builder.parentViewGroup.requestDisallowInterceptTouchEvent(true);
        }
        if (peekLayout.getParent() == null) {
            ViewGroup content = builder.activity.findViewById(android.R.id.content);
            content.addView(peekLayout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (builder.onGeneralActionListener != null) {
            builder.onGeneralActionListener.onPeek(longClickView, position);
        }
    }

    private void pop(View longClickView, int position) {
        peeking = false;
        if (builder.parentViewGroup != null) {
            builder.parentViewGroup.requestDisallowInterceptTouchEvent(false);
        }
        if (peekLayout.getParent() != null) {
            ((ViewGroup) peekLayout.getParent()).removeView(peekLayout);
        }
        if (builder.onGeneralActionListener != null) {
            builder.onGeneralActionListener.onPop(longClickView, position);
        }
    }

    /** Peeks once the view has been held for the long-press time; pops on release; reports a fling while peeking. */
    private final class PeekTouchListener implements View.OnTouchListener {
        private final View view;
        private final int position;
        private final GestureDetector flingDetector;
        private final Runnable peekRunnable;
        private float downX, downY;

        PeekTouchListener(View view, int position) {
            this.view = view;
            this.position = position;
            this.peekRunnable = () -> peek(view, position);
            this.flingDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    if (!peeking || builder.onFlingToActionListener == null) {
                        return false;
                    }
                    // Only reports the fling, whereas the library by default also animates the
                    // peek view off the screen in the fling's direction.
                    if (velocityY < -FLING_VELOCITY_THRESHOLD) {
                        builder.onFlingToActionListener.onFlingToAction(PeekTouchListener.this.view, PeekTouchListener.this.position, FLING_UPWARDS);
                        return true;
                    } else if (velocityY > FLING_VELOCITY_THRESHOLD) {
                        builder.onFlingToActionListener.onFlingToAction(PeekTouchListener.this.view, PeekTouchListener.this.position, FLING_DOWNWARDS);
                        return true;
                    }
                    return false;
                }
            });
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            flingDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    v.postDelayed(peekRunnable, ViewConfiguration.getLongPressTimeout());
                    return false;
                case MotionEvent.ACTION_MOVE:
                    int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                    if (!peeking && (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop)) {
                        v.removeCallbacks(peekRunnable);
                    }
                    return peeking;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.removeCallbacks(peekRunnable);
                    if (peeking) {
                        pop(view, position);
                        // the release that ends a peek is not also a click
                        return true;
                    }
                    return false;
                default:
                    return peeking;
            }
        }
    }

    public static class Builder {
        protected final Activity activity;
        protected int peekLayoutId = -1;
        protected ViewGroup parentViewGroup;
        protected final List<View> longClickViews = new ArrayList<>();
        protected OnFlingToActionListener onFlingToActionListener;
        protected OnGeneralActionListener onGeneralActionListener;
        /** Told when the finger rests on a long-hold view inside the peek view; the app registers none. */

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder peekLayout(int peekLayoutId) {
            this.peekLayoutId = peekLayoutId;
            return this;
        }

        public Builder longClickViews(View... longClickViews) {
            Collections.addAll(this.longClickViews, longClickViews);
            return this;
        }

        public Builder onFlingToActionListener(OnFlingToActionListener onFlingToActionListener) {
            this.onFlingToActionListener = onFlingToActionListener;
            return this;
        }

        public Builder onGeneralActionListener(OnGeneralActionListener onGeneralActionListener) {
            this.onGeneralActionListener = onGeneralActionListener;
            return this;
        }

        public Builder parentViewGroupToDisallowTouchEvents(ViewGroup parentViewGroup) {
            this.parentViewGroup = parentViewGroup;
            return this;
        }

        public PeekAndPop build() {
            if (peekLayoutId == -1) {
                throw new IllegalArgumentException("No peekLayoutId specified.");
            }
            return new PeekAndPop(this);
        }
    }

    public interface OnFlingToActionListener {
        void onFlingToAction(View longClickView, int position, int direction);
    }

    public interface OnGeneralActionListener {
        void onPeek(View longClickView, int position);

        void onPop(View longClickView, int position);
    }
}
