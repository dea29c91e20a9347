// Stand-in for Google Play services Tasks (com.google.android.gms.tasks.Tasks): makes a task that
// already has its result.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result);
    }
}
