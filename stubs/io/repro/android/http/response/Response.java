// Stand-in for the Repro SDK's HTTP response: the status and the body that ResponsiveURLRequest received.
package io.repro.android.http.response;

public class Response {
  private final int mStatus;
  private final byte[] mResponseBody;

  public Response(int status, byte[] responseBody) {
    mStatus = status;
    mResponseBody = responseBody;
  }

  public int getStatus() {
    return mStatus;
  }

  public byte[] getResponseBody() {
    return mResponseBody;
  }
}
