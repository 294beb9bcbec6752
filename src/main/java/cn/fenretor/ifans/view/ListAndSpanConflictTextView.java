package cn.fenretor.ifans.view;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A TextView for ListView rows whose text holds ClickableSpans. A tap on a span runs the span; any
 * other tap is left to the ListView, so its OnItemClickListener still gets the row click.
 */
public class ListAndSpanConflictTextView extends TextView {

    public ListAndSpanConflictTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setFocusable(int focusable) {
        // setMovementMethod makes a TextView focusable, and a ListView does not click a row that
        // holds a focusable child.
        super.setFocusable(NOT_FOCUSABLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the movement method sees the touch, and its verdict is returned: true only when a
        // span is hit. Any other touch stays unconsumed and goes on to the ListView.
        MovementMethod movement = getMovementMethod();
        CharSequence text = getText();
        if (movement == null || !(text instanceof Spannable) || getLayout() == null) {
            return false;
        }
        return movement.onTouchEvent(this, (Spannable) text, event);
    }

    public static class LocalLinkMovementMethod extends LinkMovementMethod {

        private static LocalLinkMovementMethod instance;

        public static LocalLinkMovementMethod getInstance() {
            if (instance == null) {
                instance = new LocalLinkMovementMethod();
            }
            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
                return super.onTouchEvent(widget, buffer, event);
            }
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            ClickableSpan[] links = new ClickableSpan[0];
            // A tap beside the text of a line hits no character.
            if (x >= layout.getLineLeft(line) && x <= layout.getLineRight(line)) {
                int off = layout.getOffsetForHorizontal(line, x);
                links = buffer.getSpans(off, off, ClickableSpan.class);
            }
            if (links.length == 0) {
                Selection.removeSelection(buffer);
                return false;
            }
            if (action == MotionEvent.ACTION_UP) {
                links[0].onClick(widget);
            } else {
                Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
            }
            return true;
        }
    }
}
