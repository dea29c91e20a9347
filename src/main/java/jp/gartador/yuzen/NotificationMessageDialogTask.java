/*
 * Creates a MessageDialogFragment for one notification, attaches an observer that loads the
 * message on each resume, and sets a callback for the item the user picks. The callback turns the
 * picked url into a NavigationButton and posts the navigation, plus a click report for a positive
 * item id, to the main thread, then dismisses the dialog. RootActivityImpl.processStringAsync
 * posts this task with runOnUiThread, so showing the fragment happens on the main thread.
 */
package jp.gartador.yuzen;

import messagedialog.MessageDialogFragment;
import app.ui.NavigationButton;
import app.util.AppPreferences;
import app.api2.MessageRepository;
import kotlin.Unit;

/**
 * Builds and shows a message dialog for one notification message; runs on whatever thread calls
 * run.
 */
class NotificationMessageDialogTask implements Runnable {
    final RootActivityImpl activity;
    final String notificationId;

    NotificationMessageDialogTask(RootActivityImpl activity, String notificationId) {
        this.activity = activity;
        this.notificationId = notificationId;
    }

    /**
     * The empty tag is passed through to RootActivityImpl.navigate, which picks the screen from
     * the button's move type and puts linkUrl into the arguments as MOVE_URL.
     */
    private void openPage(NavigationButton button) {
        this.activity.navigate("", button);
    }

    /**
     * Reports the item as clicked with the user id stored for the activity's app; the Integer goes
     * as its decimal text, so item 7 is sent as "7".
     */
    private void updateBadge(Integer itemId) {
        MessageRepository.INSTANCE.clickMessage(this.activity, this.activity.appId, AppPreferences.getInstance(this.activity).getUserId(this.activity.appId), itemId.toString());
    }

    /**
     * Keyword links open their own screen, "close" opens nothing, and any other value is opened as
     * a web link.
     */
    private Unit onItemSelected(MessageDialogFragment f, String url, Integer itemId) {
        // A new button is configured for every choice, including "close", so openPage always gets
        // a button; the one left unconfigured for "close" is handed over as it is.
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
        // runOnUiThread runs the action at once when it is called on the main thread and queues it
        // otherwise, so the callback may be invoked from either thread.
        this.activity.runOnUiThread(() -> openPage(button));
        // Only ids greater than zero are reported as clicked.
        if (itemId.intValue() > 0) {
            this.activity.runOnUiThread(() -> updateBadge(itemId));
        }
        // Dismissal happens after the navigation and report are posted, for every choice.
        f.dismiss();
        // Returning Unit.INSTANCE satisfies the Kotlin function type that setCallback expects.
        return Unit.INSTANCE;
    }

    @Override
    public void run() {
        // A fresh fragment is made on each run, so two notifications give two separate dialogs,
        // each with its own observer and callback.
        MessageDialogFragment f = new MessageDialogFragment();
        // Registered before show so the content is set on the first resume.
        f.getLifecycle().addObserver(new NotificationMessageDialogObserver(this, f));
        // The lambda captures f so that the handler dismisses this dialog and no other.
        f.setCallback((url, itemId) -> onItemSelected(f, url, itemId));
        // "simple" is the fragment tag the dialog is added under in the activity's fragment
        // manager.
        f.show(this.activity.getSupportFragmentManager(), "simple");
    }
}
