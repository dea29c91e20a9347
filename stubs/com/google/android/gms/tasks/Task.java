// Stand-in for Google Play services Tasks (com.google.android.gms.tasks.Task): the result of a
// call. The stand-ins here know their answer at once, so a task is made complete (by
// Tasks.forResult); listeners are still called later on the main thread, as in the real library.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;

    Task(TResult result) {
        this.result = result;
    }

    /**
     * This is always true here, while a real task can fail or be cancelled.
     */
    public boolean isSuccessful() {
        return true;
    }

    public TResult getResult() {
        return result;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
