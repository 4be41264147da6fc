package jp.co.bradavio.AIBeaconSDK;

import android.util.Log;

/**
 * The SDK's log: every line goes to android.util.Log under one tag, led by the file, method and
 * line of the caller (depth counts the frames above the direct caller of d, w or e).
 */
final class AILog {
    static final String TAG = "AIBeaconSDK";

    private AILog() {
    }

    public static void d(String msg) {
        d(msg, 1);
    }

    public static void d(String msg, int depth) {
        Log.d(TAG, AIUtils.getMetaInfo(depth) + " " + msg);
    }

    public static void w(String msg) {
        w(msg, 1);
    }

    public static void w(String msg, int depth) {
        Log.w(TAG, AIUtils.getMetaInfo(depth) + " " + msg);
    }

    public static void e(String msg) {
        Log.e(TAG, AIUtils.getMetaInfo(0) + " " + msg);
    }
}
