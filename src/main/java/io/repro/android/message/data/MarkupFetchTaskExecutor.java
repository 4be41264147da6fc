package io.repro.android.message.data;

import io.repro.android.Log;
import io.repro.android.message.model.InAppMessage;

/**
 * The executor of MarkupStore's fetches: precaching runs at the lowest priority and can be
 * cancelled apart from the urgent fetches.
 */
public class MarkupFetchTaskExecutor<T> extends TaskExecutor<T> {

    public void cancelPrecachingTasks() {
        removeTasks(entry -> entry.mPriority == Priority.LOWEST);
    }

    /**
     * Removes the tasks that fetch the same version of the message as markupFetchTask, except
     * markupFetchTask itself.
     */
    public void removeTasks(InAppMessage inAppMessage, MarkupFetchTask markupFetchTask) {
        Log.v("MarkupStore: Removing the other fetch tasks of the message. (ID: " + inAppMessage.getId() + ")");
        removeTasks(entry -> entry.mTask != markupFetchTask && markupFetchTask.equals(entry.mTask));
    }
}
