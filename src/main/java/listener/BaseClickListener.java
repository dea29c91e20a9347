/*
 * Every onClick is handed on unchanged to onClicked, so a subclass implements only that one method
 * and receives the tapped view.
 */
package listener;

import android.view.View;

/**
 * Written from its caller (MemberCardScanFragment's register button): a click listener
 * whose subclasses handle the tap in onClicked.
 */
public abstract class BaseClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        onClicked(v);
    }

    public abstract void onClicked(View v);
}
