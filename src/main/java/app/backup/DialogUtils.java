/*
 * Sizes a MaterialDialog's window to a fraction of the activity's screen width and lets its height
 * wrap its content. The $default overload puts in 0.95 when the mask has the value 4 set. The
 * two-argument overload always passes that mask, so it lands on 95%.
 */
package app.backup;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;

import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.jvm.internal.Intrinsics;

public abstract class DialogUtils {
    public static final void setDialogWidth(Activity activity,
                                            MaterialDialog dialog,
                                            double widthPercentage){
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(dialog, "dialog");

        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // The fraction applies to the full display width and the result is truncated; on a 1080 px
        // wide screen, 0.95 gives 1026 px.
        int width = (int) (displayMetrics.widthPixels * widthPercentage);

        Window window = dialog.getWindow();
        // When the dialog has no window, the call changes nothing.
        if (window != null) {
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    // Bit 4 of the mask selects the default width of 95%
    public static void setDialogWidth$default(Activity activity, MaterialDialog dialog, double widthPercentage, int mask, Object object){
        if((mask & 4) != 0) {
            widthPercentage = 0.95d;
        }
        setDialogWidth(activity, dialog, widthPercentage);
    }

    // The call without a width, as Kotlin callers make it
    public static void setDialogWidth(Activity activity, MaterialDialog dialog) {
        // The 0.0 passed here is never used, because mask 4 replaces it with 0.95.
        setDialogWidth$default(activity, dialog, 0.0d, 4, null);
    }
}
