// Stand-in for the Repro SDK's logger: writes to android.util.Log under one tag.
package io.repro.android;

public class Log {
  private static final String TAG = "Repro";

  public static void v(String message) {
    android.util.Log.v(TAG, message);
  }

  public static void v(String message, Throwable t) {
    android.util.Log.v(TAG, message, t);
  }

  public static void e(String message) {
    android.util.Log.e(TAG, message);
  }

  public static void e(String message, Throwable t) {
    android.util.Log.e(TAG, message, t);
  }
}
