// Stand-in for the Repro SDK's cancellable HTTP call: one request over HttpURLConnection on its own thread,
// given up (and its connection closed) when the overall timeout runs out or cancel() is called. A cancelled
// call ends at once with a CancellationException (an IllegalStateException), even if HttpURLConnection
// sends the request again on a new connection.
package io.repro.android.http.request;

import io.repro.android.http.response.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class ResponsiveURLRequest {
  private boolean mCancelled;
  private HttpURLConnection mConnection;
  private FutureTask<Response> mCall;

  public static class TimeoutException extends Exception {
  }

  public synchronized boolean isCancelled() {
    return mCancelled;
  }

  public synchronized void cancel() {
    mCancelled = true;
    if (mCall != null) {
      mCall.cancel(false);
      mConnection.disconnect();
    }
  }

  /** Throws IllegalStateException once cancelled; an error status (400 and up) comes with no body. */
  public Response performRequestWithTimeout(Request request, int timeoutMillis, boolean followRedirects)
      throws IOException, TimeoutException {
    final HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
    connection.setRequestMethod(request.method.name());
    connection.setConnectTimeout(request.connectionTimeout);
    connection.setReadTimeout(request.readTimeout);
    connection.setInstanceFollowRedirects(followRedirects);
    FutureTask<Response> call = new FutureTask<>(() -> {
      int status = connection.getResponseCode();
      return new Response(status, status < 400 ? readAll(connection.getInputStream()) : null);
    });
    synchronized (this) {
      if (mCancelled) throw new IllegalStateException("The request has been cancelled.");
      mConnection = connection;
      mCall = call;
    }
    new Thread(call, "ResponsiveURLRequest").start();
    try {
      return call.get(timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (java.util.concurrent.TimeoutException e) {
      throw new TimeoutException();
    } catch (ExecutionException e) {
      throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
    } catch (InterruptedException e) {
      throw new IOException(e);
    } finally {
      connection.disconnect();
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    try (InputStream stream = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = stream.read(buffer)) != -1; ) out.write(buffer, 0, n);
      return out.toByteArray();
    }
  }
}
