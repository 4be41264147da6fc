// Stand-in for the Flutter engine's JNI bridge (the engine itself is not rebuilt here): a plain object
// that its Factory hands out, so that the app's engine loader can build its settings.
package io.flutter.embedding.engine;

public class FlutterJNI {

  /** The JNI factory. */
  public static class Factory {
    public FlutterJNI provideFlutterJNI() {
      return new FlutterJNI();
    }
  }
}
