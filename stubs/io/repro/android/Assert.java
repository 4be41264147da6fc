// Stand-in for the Repro SDK's assertions: a failed assertion is logged as an error and the caller goes on.
package io.repro.android;

public class Assert {
  public static void assertFailed(String message) {
    Log.e("Assertion failed: " + message);
  }
}
