/*
 * Fills a message dialog with the messages of a TriggeredMessageDialogTask whenever the dialog's
 * lifecycle reaches ON_RESUME. It keeps the task and the dialog it was registered on, and reads
 * the activity, the app id and the trigger list through the task.
 */
package jp.gartador.yuzen;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import messagedialog.MessageDialogFragment;
import app.util.AppPreferences;

/**
 * Shows the dialog's content each time the dialog resumes, using the list captured by the closure
 * that created it.
 */
class TriggeredMessageDialogObserver implements LifecycleObserver {
    final TriggeredMessageDialogTask closure;
    final MessageDialogFragment dialog;

    TriggeredMessageDialogObserver(TriggeredMessageDialogTask closure, MessageDialogFragment dialog) {
        this.closure = closure;
        this.dialog = dialog;
    }

    /**
     * Called on the first resume after show and again after every pause, so the dialog is filled
     * anew each time.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onResume(LifecycleOwner owner) {
        // The user id is read again on every resume, so a change made while the dialog was paused
        // is picked up.
        this.dialog.showTriggeredMessage(this.closure.activity, this.closure.activity.appId, AppPreferences.getInstance(this.closure.activity).getUserId(this.closure.activity.appId), this.closure.triggers);
    }
}
