/*
 * Installs a click listener on a view that hands each clicked view to a Function1 and discards the
 * function's result.
 */
package app.adapter;

import android.view.View;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

public abstract class ViewClickKt {
   public static final void setOnClickIgnoring(View view, Function1<? super View, ?> ignoredOnClick) {
      Intrinsics.checkNotNullParameter(view, "<this>");
      Intrinsics.checkNotNullParameter(ignoredOnClick, "ignoredOnClick");
      view.setOnClickListener(clickedView -> dispatchClick(ignoredOnClick, clickedView));
   }

   /**
    * Both the captured function and the clicked view are checked non-null before the function is
    * invoked.
    */
   private static final void dispatchClick(Function1 ignoredOnClick, View view) {
      Intrinsics.checkNotNullParameter(ignoredOnClick, "$ignoredOnClick");
      Intrinsics.checkNotNullExpressionValue(view, "it");
      ignoredOnClick.invoke(view);
   }
}
