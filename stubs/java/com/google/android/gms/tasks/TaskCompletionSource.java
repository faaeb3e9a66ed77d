// Stands in for Play services' TaskCompletionSource (com.google.android.gms.tasks): completes the task it hands
// out, a tasks.PendingTask (the app's tasks carry no result: Void).
package com.google.android.gms.tasks;

import tasks.PendingTask;

public class TaskCompletionSource<T> {
    private final PendingTask<T> task = new PendingTask<>();

    public PendingTask<T> getTask() {
        return task;
    }

    public void c(T result) {
        task.complete();
    }
}
