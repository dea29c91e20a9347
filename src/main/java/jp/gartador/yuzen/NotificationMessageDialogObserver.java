/*
 * Lifecycle observer that fills a MessageDialogFragment with one notification's message on every
 * ON_RESUME. It takes the activity, its app id and the notification id from the task that created
 * it, so the content is asked for again whenever the dialog comes back to the front.
 */
package jp.gartador.yuzen;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import messagedialog.MessageDialogFragment;
import app.util.AppPreferences;

/**
 * Shows the dialog's content each time the dialog resumes, using the notification id captured by
 * the closure.
 */
class NotificationMessageDialogObserver implements LifecycleObserver {
    final NotificationMessageDialogTask closure;
    final MessageDialogFragment dialog;

    /**
     * The dialog passed in must be the one whose lifecycle this observer is added to, which
     * NotificationMessageDialogTask.run does before it shows the dialog.
     */
    NotificationMessageDialogObserver(NotificationMessageDialogTask closure, MessageDialogFragment dialog) {
        this.closure = closure;
        this.dialog = dialog;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onResume(LifecycleOwner owner) {
        // The user id is fetched on every resume rather than cached.
        this.dialog.showNotificationMessage(this.closure.activity, this.closure.activity.appId, AppPreferences.getInstance(this.closure.activity).getUserId(this.closure.activity.appId), this.closure.notificationId);
    }
}
