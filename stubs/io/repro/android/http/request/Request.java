// Stand-in for the Repro SDK's HTTP request: method, URL and the connection and read timeouts.
package io.repro.android.http.request;

public class Request {
  public enum HttpMethod { GET }

  final HttpMethod method;
  final String url;
  final int connectionTimeout;
  final int readTimeout;

  private Request(Builder builder) {
    method = builder.method;
    url = builder.url;
    connectionTimeout = builder.connectionTimeout;
    readTimeout = builder.readTimeout;
  }

  public static class Builder {
    private final HttpMethod method;
    private final String url;
    private int connectionTimeout;
    private int readTimeout;

    public Builder(HttpMethod method, String url) {
      this.method = method;
      this.url = url;
    }

    public Builder setConnectionTimeout(int millis) {
      connectionTimeout = millis;
      return this;
    }

    public Builder setReadTimeout(int millis) {
      readTimeout = millis;
      return this;
    }

    public Request build() {
      return new Request(this);
    }
  }
}
