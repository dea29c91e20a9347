/*
 * Catches the lift of a finger on a text view and maps its position to a character offset. When a
 * URL span covers that offset, it parses the link into a Uri, passes it to the listener and
 * consumes the event. Every other touch, and every touch while no listener is set, goes to
 * LinkMovementMethod's own handling, so links still open normally without a listener.
 */
package jp.gartador.yuzen.common.method;

import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link movement that hands a tapped link to the screen instead of opening it: the listener gets
 * the text view and the link's Uri.
 */
public class LinkMovementHelper extends LinkMovementMethod {

    // The screens implement it under one of two names.
    public interface LinkClickListener {
        /**
         * Both hooks are empty by default, so a screen overrides only the name it uses. Both are
         * called on every tap.
         */
        default void onLinkClick(TextView view, Uri uri) {
        }

        default void onLinkClicked(TextView view, Uri uri) {
        }
    }

    private LinkClickListener listener;

    // Each text view gets its own instance, with its own listener.
    public static MovementMethod getInstance() {
        // A new object on each call, so setting a listener on one text view's instance never
        // reaches another.
        return new LinkMovementHelper();
    }

    public void setLinkClickListener(LinkClickListener listener) {
        this.listener = listener;
    }

    /**
     * Same as setLinkClickListener. A later call on either replaces the earlier listener.
     */
    public void setListener(LinkClickListener listener) {
        setLinkClickListener(listener);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            // Turns view coordinates into layout coordinates by removing padding and adding
            // scroll. For example, x = 50 with 10 px left padding and 20 px scrolled gives 60.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            // Before the text is laid out there is no layout, and the touch falls through to the
            // base handling.
            if (layout != null) {
                int line = layout.getLineForVertical(y);
                int offset = layout.getOffsetForHorizontal(line, x);
                URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
                if (links.length > 0) {
                    // When spans overlap at the offset, only the first one returned is used.
                    Uri uri = Uri.parse(links[0].getURL());
                    listener.onLinkClick(widget, uri);
                    listener.onLinkClicked(widget, uri);
                    return true;
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
