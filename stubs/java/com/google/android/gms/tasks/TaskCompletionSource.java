// Stands in for Play services' TaskCompletionSource (com.google.android.gms.tasks): completes the task it hands
// out when given its result (the app's tasks carry no result: Void).
package com.google.android.gms.tasks;

public class TaskCompletionSource<T> {
    private final Task<T> task = new Task<>();

    public Task<T> getTask() {
        return task;
    }

    public void setResult(T result) {
        task.complete(result);
    }
}
