package io.repro.android.message.data;

/**
 * What the message API answered to a markup fetch: its HTTP status and body.
 */
public class MessageApiResponse {
    private final int mStatus;
    private final String mBody;

    public MessageApiResponse(int status, String body) {
        mStatus = status;
        mBody = body;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getBody() {
        return mBody;
    }
}
