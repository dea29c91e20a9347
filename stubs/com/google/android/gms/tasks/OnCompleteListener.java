// Stand-in for Google Play services Tasks (com.google.android.gms.tasks.OnCompleteListener):
// called on the main thread once the task has a result or has failed.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
