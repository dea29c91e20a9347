/*
 * Measures the keyboard on every global layout of the decor view and passes changes to one
 * listener. Watching begins only when start is called; setListener(null) removes the layout
 * listener, while setting a new listener does not start watching. Each change calls both height
 * callbacks. A switch between a zero and a nonzero height also calls the three visibility
 * callbacks, so a screen overrides whichever calls it needs.
 */
package app.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Watches the soft keyboard of an activity's window and tells the listener its height in pixels
 * (0 when it is closed) each time it changes, and when it opens or closes.
 */
public class KeyboardHeightObserver implements ViewTreeObserver.OnGlobalLayoutListener {

    // The screens implement the calls they need; the others stay empty.
    public interface KeyboardHeightListener {
        default void onKeyboardHeightChanged(int height, int orientation) {
        }

        default void onNotifyKeyboardHeightChanged(int height, int orientation) {
        }

        default void onKeyboardVisibilityChanged(boolean visible) {
        }

        default void onKeyboardStateChanged(boolean visible) {
        }

        // The keyboard opened (true) or closed (false): the input has or has lost the focus.
        default void onFocusChanged(boolean hasFocus) {
        }
    }

    private final Activity activity;
    private KeyboardHeightListener listener;
    private View decorView;
    /**
     * -1 matches no real height, so the first layout after start always reports, even the 0 of a
     * closed keyboard.
     */
    private int lastHeight = -1;

    public KeyboardHeightObserver(Activity activity) {
        this.activity = activity;
    }

    public void setListener(KeyboardHeightListener listener) {
        this.listener = listener;
        if (listener == null) {
            stop();
        }
    }

    public void setKeyboardHeightListener(KeyboardHeightListener listener) {
        setListener(listener);
    }

    // Starts watching the window's layout.
    public void start() {
        // The null check keeps a second start from adding the listener twice.
        if (decorView == null) {
            decorView = activity.getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    private void stop() {
        if (decorView != null) {
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            decorView = null;
        }
    }

    @Override
    public void onGlobalLayout() {
        if (decorView == null || listener == null) {
            return;
        }
        int height = keyboardHeight();
        if (height == lastHeight) {
            return;
        }
        // Example: from -1 to 0, only the height calls run; from 0 to 800, the visibility calls
        // also run with true; from 800 to 600, only the height calls run.
        boolean wasVisible = lastHeight > 0;
        lastHeight = height;
        int orientation = activity.getResources().getConfiguration().orientation;
        listener.onKeyboardHeightChanged(height, orientation);
        listener.onNotifyKeyboardHeightChanged(height, orientation);
        if (wasVisible != height > 0) {
            listener.onKeyboardVisibilityChanged(height > 0);
            listener.onKeyboardStateChanged(height > 0);
            listener.onFocusChanged(height > 0);
        }
    }

    // The IME inset of the window, or else the part of the screen the visible frame leaves out below.
    private int keyboardHeight() {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decorView);
        if (insets != null) {
            int ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            int bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            // The navigation bar's inset is taken off the IME inset, so ime 900 and bars 126 give
            // 774. The result is clamped so that it is never negative.
            return Math.max(0, ime - bars);
        }
        Rect frame = new Rect();
        decorView.getWindowVisibleDisplayFrame(frame);
        int screenHeight = decorView.getRootView().getHeight();
        // Example: a 2000 px root and a frame ending at 1900 hide 100 px, which is under the 300
        // px limit, so the height is 0.
        int hidden = screenHeight - frame.bottom;
        // Below 15% of the screen it is a navigation bar, not a keyboard.
        return hidden > screenHeight * 0.15 ? hidden : 0;
    }
}
