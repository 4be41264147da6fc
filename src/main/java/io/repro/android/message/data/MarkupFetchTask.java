/*
 * Fetches an in-app message's HTML markup with a one-second connect, read and overall timeout,
 * then wraps it with the message's id and update time. A non-200 status, a missing body, a
 * timeout, an IO error or an IllegalStateException is logged with the trial number and returns
 * null instead of throwing. The executor uses equals to spot duplicate fetches, and cancel aborts
 * this task's request.
 */
package io.repro.android.message.data;

import io.repro.android.Log;
import io.repro.android.http.request.Request;
import io.repro.android.http.request.ResponsiveURLRequest;
import io.repro.android.http.response.Response;
import io.repro.android.message.model.InAppMessage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One GET of a message's markup. A precaching (LOWEST priority) task caches what it fetched and
 * removes the other tries for the same message; an urgent one leaves that to its caller.
 */
public class MarkupFetchTask implements TaskExecutor.Task<MarkupStore.HtmlMessage> {
    static final int FETCH_TIMEOUT_MILLIS = 1000;

    private final InAppMessage mInAppMessage;
    private final TaskExecutor.Priority mPriority;
    private final int mTrial;
    /**
     * Each task has its own request object, so cancel reaches only this task's fetch.
     */
    private final ResponsiveURLRequest mRequest = new ResponsiveURLRequest();

    public MarkupFetchTask(InAppMessage message, TaskExecutor.Priority priority, int trial) {
        mInAppMessage = message;
        mPriority = priority;
        mTrial = trial;
    }

    @Override
    public MarkupStore.HtmlMessage execute() {
        String id = mInAppMessage.getId();
        try {
            Request request = new Request.Builder(Request.HttpMethod.GET, mInAppMessage.getMarkupUrl())
                    .setConnectionTimeout(FETCH_TIMEOUT_MILLIS).setReadTimeout(FETCH_TIMEOUT_MILLIS).build();
            Response response = mRequest.performRequestWithTimeout(request, FETCH_TIMEOUT_MILLIS, false);
            // Only a 200 with a body counts. A 304 or a 404, for example, is logged and gives
            // null.
            if (response.getStatus() != 200 || response.getResponseBody() == null) {
                Log.e("MarkupFetchTask: Received an error status (" + response.getStatus() + "). (ID: " + id + ", trial: " + mTrial + ")");
                return null;
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            String markup = new String(response.getResponseBody(), StandardCharsets.UTF_8);
            MarkupStore.HtmlMessage message = new MarkupStore.HtmlMessage(id, mInAppMessage.getUpdatedAt(),
                    new MessageApiResponse(response.getStatus(), markup), markup);
            // The result is cached and duplicates are dropped only for a precaching task, and only
            // when hasValidData accepts the message.
            if (mPriority == TaskExecutor.Priority.LOWEST && message.hasValidData()) {
                MarkupStore.getInstance().putCacheData(id, message);
                // Passing this lets the removal skip the running task and cancel only the other
                // tries.
                MarkupStore.getInstance().removeMarkupFetchTasks(mInAppMessage, this);
            }
            return message;
        } catch (ResponsiveURLRequest.TimeoutException | IOException | IllegalStateException e) {
            Log.e("MarkupFetchTask: Failed to fetch the markup. (ID: " + id + ", trial: " + mTrial + ")", e);
            return null;
        }
    }

    @Override
    public void cancel() {
        mRequest.cancel();
    }

    /** True for a fetch of the same message, kind and update time. */
    @Override
    public boolean equals(TaskExecutor.Task task) {
        if (!(task instanceof MarkupFetchTask)) return false;
        InAppMessage another = ((MarkupFetchTask) task).mInAppMessage;
        // A message with no update time equals nothing, not even its own task, so such fetches are
        // never removed as duplicates.
        return mInAppMessage.getUpdatedAt() != null
                && mInAppMessage.getId().equals(another.getId())
                && mInAppMessage.getKind() == another.getKind()
                && mInAppMessage.getUpdatedAt().equals(another.getUpdatedAt());
    }
}
