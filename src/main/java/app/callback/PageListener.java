/*
 * Callback keyed by int taskId: success and failure notifications plus a boolean-returning
 * onTaskRun.
 */
package app.callback;

public interface PageListener {
    void onTaskSuccess(int taskId);
    void onTaskFailed(int taskId);
    boolean onTaskRun(int taskId);
}
