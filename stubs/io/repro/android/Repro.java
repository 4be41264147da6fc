// Stand-in for the Repro SDK's entry point (the SDK and its server cannot be had): keeps the push token and
// every push marked as received.
package io.repro.android;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Repro {
  public static volatile String pushToken;
  public static final List<Map<String, String>> receivedPushes = new CopyOnWriteArrayList<>();

  public static void setPushToken(String token) {
    pushToken = token;
  }

  public static void markPushNotificationReceived(Context context, Map<String, String> data) {
    receivedPushes.add(new HashMap<>(data));
  }
}
