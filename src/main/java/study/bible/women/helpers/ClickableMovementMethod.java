/*
 * Finds the character under a down or up touch from the text layout. When a ClickableSpan covers
 * that character, a down selects the link and an up runs its onClick, and the event is consumed.
 * Any other touch returns false, so the row or parent still handles it, and any selection is
 * cleared so no link stays highlighted. getInstance lazily makes one shared instance and hands it
 * out.
 */
package study.bible.women.helpers;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Opens links in a TextView without taking other touches: a tap outside a link is left to the
 * row, so a list item with linked commentary still gets its click and long press.
 */
public class ClickableMovementMethod extends LinkMovementMethod {

    private static ClickableMovementMethod instance;

    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new ClickableMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            // Event coordinates are relative to the view; subtracting the padding and adding the
            // scroll turns them into layout coordinates, e.g. a tap at x=50 with 16 left padding
            // and no scroll hits layout x=34.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            if (layout != null) {
                int line = layout.getLineForVertical(y);
                int offset = layout.getOffsetForHorizontal(line, x);
                ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
                if (links.length > 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        links[0].onClick(widget);
                    } else {
                        Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
                    }
                    return true;
                }
            }
            // Reached on a miss or a null layout; it drops a selection left by an earlier down on
            // a link.
            Selection.removeSelection(buffer);
        }
        return false;
    }
}
