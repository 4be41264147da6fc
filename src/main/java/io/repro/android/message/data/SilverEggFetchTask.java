/*
 * Fetches recommendation JSON for one in-app message with a single GET to a URL built by the
 * caller; MarkupStore runs it on an executor and waits on its Future. execute checks for
 * cancellation under mRequestLock, calls callSilverEggApi, and wraps the body in a
 * SilverEggMessage only when isValidResponse finds a JSON object with a non-empty items array.
 * Every failure becomes null rather than an exception. cancel takes the same lock as the
 * cancellation check, and equals matches tasks by message ID, kind and updated_at.
 */
package io.repro.android.message.data;

import io.repro.android.Log;
import io.repro.android.http.request.Request;
import io.repro.android.http.request.ResponsiveURLRequest;
import io.repro.android.http.response.Response;
import io.repro.android.message.model.InAppMessage;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SilverEggFetchTask implements TaskExecutor.Task<MarkupStore.SilverEggMessage> {
    /**
     * Guards mRequest between cancel and the cancellation check in execute.
     */
    private final Object mRequestLock = new Object();
    /**
     * MarkupStore waits this long on the task's Future, and callSilverEggApi passes the same value
     * as the request's overall timeout.
     */
    public static final int FETCH_TIMEOUT_MILLIS = 1000;

    private final InAppMessage mInAppMessage;
    private ResponsiveURLRequest mRequest;
    private String mUrl;

    public SilverEggFetchTask(InAppMessage message, String url) {
        mInAppMessage = message;
        mUrl = url;
        mRequest = new ResponsiveURLRequest();
    }

    @Override
    public MarkupStore.SilverEggMessage execute() {

        synchronized (mRequestLock) {
            if (mRequest.isCancelled()) {
                Log.v("MarkupStore: MarkupFetchTask#execute: Cancelled before calling API. " +
                        "(ID: " + mInAppMessage.getId() + ")");

                // The cancelled request is replaced, so a later execute of this task sends a fresh
                // request instead of hitting the old cancellation.
                mRequest = new ResponsiveURLRequest();

                return null;
            }
        }

        // The network call runs outside the lock, so cancel can reach mRequest while the request
        // is in flight.
        final String recommendInfoJson = callSilverEggApi();
        if (!isValidResponse(recommendInfoJson)) {
            return null;
        }

        return new MarkupStore.SilverEggMessage(recommendInfoJson);
    }


    @Override
    public void cancel() {
        synchronized (mRequestLock) {
            if (mRequest != null){
                mRequest.cancel();
            }
        }
    }

    @Override
    public boolean equals(TaskExecutor.Task task) {
        if(task instanceof SilverEggFetchTask){
            SilverEggFetchTask another = (SilverEggFetchTask) task;
            // A null updated_at on either side makes two tasks unequal, even for the same message.
            return mInAppMessage.getUpdatedAt() != null
                    && another.mInAppMessage.getUpdatedAt() != null
                    && mInAppMessage.getId().equals(another.mInAppMessage.getId())
                    && mInAppMessage.getKind() == another.mInAppMessage.getKind()
                    && mInAppMessage.getUpdatedAt().equals(another.mInAppMessage.getUpdatedAt());
        }else{
            return false;
        }
    }

    @Override
    public int hashCode() {
        return mInAppMessage.hashCode();
    }

    @Override
    public String toString() {
        return mInAppMessage.getId();
    }

    /**
     * Calls Silver Egg API.
     *
     * @return Response body of call API.
     */
    private String callSilverEggApi() {
        try {
            // A null response, a status other than 200, a missing body or an empty body each give
            // null.
            Response response = mRequest.performRequestWithTimeout(buildGetRequest(), FETCH_TIMEOUT_MILLIS, false);

            if (response == null) {
                Log.e("SilverEggFetchTask: Received an empty response. " +
                        "(ID: " + mInAppMessage.getId() + ")");
                return null;
            }

            if (response.getStatus() != 200) {
                Log.e("SilverEggFetchTask: Received a message with an error status (" + response.getStatus() + "). " +
                        "(ID: " + mInAppMessage.getId() + ")");
                return null;
            }

            byte[] responseBytes = response.getResponseBody();
            if (responseBytes == null) {
                Log.e("SilverEggFetchTask: Response's byte is zero. " +
                        "(ID: " + mInAppMessage.getId() + ")");
                return null;
            }
            // The bytes are decoded with the platform default charset.
            String resultJson = new String(responseBytes);
            if (resultJson.isEmpty()) {
                Log.e("SilverEggFetchTask: Received empty response. " +
                        "(ID: " + mInAppMessage.getId() + ")");
                return null;
            }

            return resultJson;
        } catch (ResponsiveURLRequest.TimeoutException e) {
            Log.e("SilverEggFetchTask: Timeout expired. The connection has been terminated. " +
                    "(ID: " + mInAppMessage.getId() + ")");
            return null;
        } catch (IOException | IllegalStateException e) {
            Log.e("SilverEggFetchTask: An error occurred while fetching a message. " +
                    "(ID: " + mInAppMessage.getId() + ")", e);
            return null;
        }
    }

    /**
     * Checks whether recommend info is valid or not.
     *
     * @param recommendInfoJson SilverEggApi response data.
     * @return True if the response info is valid.
     */
    private boolean isValidResponse(String recommendInfoJson) {
        if (recommendInfoJson == null || recommendInfoJson.isEmpty()) return false;

        JSONObject recommendInfo;

        try {
            recommendInfo = new JSONObject(recommendInfoJson);
        } catch (JSONException e) {
            Log.e("SilverEggFetchTask: Received an invalid JSON string. (ID:" + mInAppMessage.getId() + ")");
            return false;
        }

        // optJSONArray returns null when items is missing or is not an array; together with the
        // length check, an input such as {"items":[]} is rejected.
        JSONArray recommendItems = recommendInfo.optJSONArray("items");
        if (recommendItems == null || recommendItems.length() == 0) {
            Log.e("SilverEggFetchTask: Received empty recommendation info. (ID:" + mInAppMessage.getId() + ")");
            return false;
        }

        return true;
    }

    /**
     * Builds a GET request to the Silver Egg API.
     *
     * @return GET request.
     */
    private Request buildGetRequest() {
        final Request.Builder builder = new Request.Builder(Request.HttpMethod.GET, mUrl);
        // Connect and read timeouts are each 1000 ms, the same as FETCH_TIMEOUT_MILLIS.
        int timeoutMillis = 1000;
        return builder.setConnectionTimeout(timeoutMillis).setReadTimeout(timeoutMillis).build();
    }

}
