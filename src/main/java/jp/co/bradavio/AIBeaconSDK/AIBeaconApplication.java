package jp.co.bradavio.AIBeaconSDK;

import android.content.Context;

/**
 * The application context the SDK works in. The app sets it when it starts the SDK.
 */
public class AIBeaconApplication {
    public static Context applicationContext;
}
