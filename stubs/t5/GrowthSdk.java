// Stand-in for the Growth Push SDK's core (its server cannot be had): holds the client that
// GrowthPushManager.initialize registered.
package t5;

public class GrowthSdk {
  public static class Client {
    private final String clientId;

    public Client(String clientId) {
      this.clientId = clientId;
    }

    public String clientId() {
      return clientId;
    }
  }

  private static final GrowthSdk INSTANCE = new GrowthSdk();
  private volatile Client client;

  public static GrowthSdk get() {
    return INSTANCE;
  }

  public void setClient(Client client) {
    this.client = client;
  }

  /** The registered client; none registered is an error. */
  public Client waitClient() {
    Client registered = client;
    if (registered == null) {
      throw new IllegalStateException("Growth Push: no client registered");
    }
    return registered;
  }
}
