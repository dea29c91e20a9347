/*
 * Opens a MessageDialogFragment for a list of triggers and handles the link tapped in it. run
 * creates the dialog, registers a TriggeredMessageDialogObserver that fills it on resume, installs
 * the tap callback and shows it. The callback maps the link to a NavigationButton, asks the
 * activity to navigate, reports the message click and dismisses the dialog.
 */
package jp.gartador.yuzen;

import java.util.List;

import messagedialog.MessageDialogFragment;
import app.ui.NavigationButton;
import app.util.AppPreferences;
import app.api2.MessageRepository;
import kotlin.Unit;

/**
 * Builds and shows a message dialog for a list of items; posted as a Runnable so the caller
 * chooses the thread.
 */
class TriggeredMessageDialogTask implements Runnable {
    final RootActivityImpl activity;
    /**
     * Raw list handed unchanged to the dialog on every resume; it is neither read nor copied here.
     */
    final List triggers;

    TriggeredMessageDialogTask(RootActivityImpl activity, List triggers) {
        this.activity = activity;
        this.triggers = triggers;
    }

    private void openPage(NavigationButton button) {
        this.activity.navigate("", button);
    }

    private void updateBadge(Integer itemId) {
        // The item id is sent as its decimal text, so 42 goes out as "42"; the user id is looked
        // up again at each report.
        MessageRepository.INSTANCE.clickMessage(this.activity, this.activity.appId, AppPreferences.getInstance(this.activity).getUserId(this.activity.appId), itemId.toString());
    }

    /**
     * Maps the tapped link to a destination: known keywords open their own screen, "close" opens
     * nothing, and any other value is treated as a web URL.
     */
    private Unit onItemSelected(MessageDialogFragment f, String url, Integer itemId) {
        NavigationButton button = new NavigationButton(this.activity);
        switch (url) {
            case "coupon":
                button.configure("coupon", NavigationButton.NavigationStyle.NAVIGATION_NONE);
                break;
            case "news":
                button.configure("news", NavigationButton.NavigationStyle.NAVIGATION_NONE);
                break;
            case "close":
                // nothing to open
                break;
            case "stamp":
                button.configure("stamp", NavigationButton.NavigationStyle.NAVIGATION_NONE);
                break;
            case "setting":
                button.configure("setting", NavigationButton.NavigationStyle.NAVIGATION_NONE);
                break;
            default:
                button.configure("web", NavigationButton.NavigationStyle.NAVIGATION_NONE);
                button.linkUrl = url;
                break;
        }
        // The button is passed to navigate even for "close", where it was never configured.
        this.activity.runOnUiThread(() -> openPage(button));
        // Only positive item ids are reported as clicked; zero or negative ids skip the call.
        if (itemId.intValue() > 0) {
            // runOnUiThread runs the action at once when already on the UI thread and posts it
            // otherwise, so its order relative to the dismiss below depends on the calling thread.
            this.activity.runOnUiThread(() -> updateBadge(itemId));
        }
        f.dismiss();
        // The dialog is dismissed in every case after navigation and the click report are queued.
        return Unit.INSTANCE;
    }

    @Override
    public void run() {
        MessageDialogFragment f = new MessageDialogFragment();
        // The observer is added before show so the first ON_RESUME already fills the dialog.
        f.getLifecycle().addObserver(new TriggeredMessageDialogObserver(this, f));
        // The lambda captures f, so the tap handler dismisses this same dialog; a tap on "news"
        // with id 5 opens the news screen, reports click "5" and closes it.
        f.setCallback((url, itemId) -> onItemSelected(f, url, itemId));
        f.show(this.activity.getSupportFragmentManager(), "simple");
    }
}
