// Stand-in for the Growth Push SDK (its server cannot be had): keeps what the app tells it (the application's
// id and credential, the user, the push token, tags and events) and answers from it.
package c6;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import t5.GrowthSdk;

public class GrowthPushManager {
  private static final GrowthPushManager INSTANCE = new GrowthPushManager();

  public volatile String applicationId;
  public volatile String credentialId;
  public volatile String userId;
  public volatile String token;
  public final Map<String, String> tags = new ConcurrentHashMap<>();
  public final List<String> events = new CopyOnWriteArrayList<>();

  public static GrowthPushManager instance() {
    return INSTANCE;
  }

  /** Registers a client for the user; without the application's id and credential there is none. */
  public void initialize(String userId) {
    if (applicationId == null || applicationId.isEmpty() || credentialId == null || credentialId.isEmpty()) {
      throw new IllegalStateException("Growth Push: no application id or credential");
    }
    this.userId = userId;
    GrowthSdk.get().setClient(new GrowthSdk.Client(UUID.randomUUID().toString()));
  }

  public void setTag(String name, String value) {
    tags.put(name, value);
  }

  public void trackEvent(String name, String value) {
    events.add(name + "=" + value);
  }
}
