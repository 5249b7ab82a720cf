/*
 * A movement method that lets a TextView's ClickableSpans respond to touch and keeps arrow-key
 * handling for everything else. A touch down over a span selects the span's text. A touch up over
 * a span calls its onClick. Both of these consume the event. Other actions and touches away from
 * spans go to ArrowKeyMovementMethod. One shared instance is created lazily.
 */
package app.text;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

public final class ClickableMovementMethod extends ArrowKeyMovementMethod {
    private static ClickableMovementMethod instance;

    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new ClickableMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        Intrinsics.checkNotNullParameter(widget, "widget");
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        Intrinsics.checkNotNullParameter(event, "event");

        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts the touch point from view coordinates to layout coordinates: padding is
            // taken away and scroll is added, so the line can be looked up.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            // The offset snaps to the nearest character, so a touch past the end of a line maps to
            // that line's last offset; the getLineMax check below handles that case.
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            Intrinsics.checkNotNullExpressionValue(link, "link");
            if (!(link.length == 0)) {
                // Action 1 is MotionEvent.ACTION_UP.
                if (action == 1) {
                    // The click fires only when x lies left of the touched line's right edge.
                    if (x < layout.getLineMax(line))
                        link[0].onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    // Selecting the whole span on touch down highlights it while the finger is
                    // pressed.
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                }
                // Returning true here keeps the arrow-key handling from also acting on this touch.
                return true;
            }
        }
        // Moves, cancels and touches that hit no span all fall through to the arrow-key handling.
        return super.onTouchEvent(widget, buffer, event);
    }

}
