/*
 * Slides a bottom bar in a CoordinatorLayout with vertical nested scrolling and anchors Snackbars
 * to it. onStartNestedScroll accepts vertical scrolls, records their type and cancels a running
 * snap. onNestedPreScroll then shifts the bar by dy, kept between 0 and its height.
 * onStopNestedScroll snaps it to the nearer end with one reused 150 ms animator.
 */
package net.dalsaro.intellox.ui.helpers

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.google.android.material.snackbar.Snackbar

class BottomNavigationBehavior<V: View>: CoordinatorLayout.Behavior<V>() {
    /**
     * Holds the type of the last accepted scroll. ViewCompat.TYPE_TOUCH is 0, so 0 means a
     * touch-driven scroll.
     */
    private var nestedScrollAxes = 0
    /**
     * Created on the first snap and reused afterwards; its update listener keeps the view from
     * that first call.
     */
    private var animator: ValueAnimator? = null
    private var autoHideEnabled = true


    companion object {
        private fun applyAnimatedTranslation(child: View, animation: ValueAnimator) {
            child.translationY = animation.animatedValue as Float
        }
    }


    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V, directTargetChild: View, target: View, axes: Int, type: Int,
    ): Boolean {
        // Returning false here means no further nested-scroll callbacks arrive for that scroll.
        if (axes != ViewCompat.SCROLL_AXIS_VERTICAL) {
            return false
        }
        nestedScrollAxes = type
        // Stops a snap in progress so it cannot overwrite the finger-driven translation.
        if (animator != null) {
            animator!!.cancel()
        }
        return true
    }


    override fun onStopNestedScroll(coordinatorLayout: CoordinatorLayout, child: V, target: View, type: Int) {
        if (!autoHideEnabled) {
            return
        }
        // Example: with height 56, a translationY of 20 is under 28, so the bar shows; at 30 it
        // hides to 56.
        if (nestedScrollAxes == 0 || type == ViewCompat.TYPE_NON_TOUCH) {
            // Snap to fully shown or fully hidden, whichever is nearer.
            animateTranslation(child, child.translationY < child.height * 0.5f)
        }
    }


    private fun animateTranslation(view: View, show: Boolean) {
        if (animator == null) {
            animator = ValueAnimator()
            animator?.interpolator = DecelerateInterpolator()
            animator?.duration = 150
            animator?.addUpdateListener { t -> applyAnimatedTranslation(view, t) }
        } else {
            animator!!.cancel()
        }

        val targetTranslation = if (show) 0f else view.height.toFloat()
        // Starts from the current offset, so the snap continues from wherever scrolling left the
        // bar.
        animator?.setFloatValues(view.translationY, targetTranslation)
        animator!!.start()
    }


    @SuppressLint("RestrictedApi")
    override fun layoutDependsOn(parent: CoordinatorLayout, child: V, dependency: View): Boolean {
        if (dependency is Snackbar.SnackbarLayout) {
            setSnackbarAnchor(child, dependency)
        }
        return super.layoutDependsOn(parent, child, dependency)
    }


    @SuppressLint("RestrictedApi")
    private fun setSnackbarAnchor(view: View, snackbarLayout: Snackbar.SnackbarLayout) {
        if (snackbarLayout.layoutParams is CoordinatorLayout.LayoutParams) {
            val layoutParams = snackbarLayout.layoutParams as CoordinatorLayout.LayoutParams
            layoutParams.anchorId = view.id
            layoutParams.anchorGravity = Gravity.CENTER_HORIZONTAL
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        }
    }


    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray,
        type: Int,
    ) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)
        // Follow the scroll, kept between fully shown (0) and fully hidden (height).
        val newTranslation = child.translationY + dy
        // Example: height 56, translationY 50 and dy 10 give 60, capped at 56. Nothing is written
        // to consumed, so the target still scrolls the full dy.
        val clampedTranslation = minOf(child.height.toFloat(), newTranslation)
        child.translationY = maxOf(0f, clampedTranslation.toFloat())
    }
}
