// Stands in for Play services' Task (com.google.android.gms.tasks), under the name telemetry/ uses: the
// outcome of a call, completed by a TaskCompletionSource.
package tasks;

public class PendingTask<T> {
    private boolean complete;

    public boolean isComplete() {
        return complete;
    }

    public void complete() {
        complete = true;
    }
}
