// Stand-in for the Flutter engine's JNI bridge (the engine itself is not rebuilt here): a plain object
// that its factory c_2 hands out, so that the app's engine loader can build its settings.
package io.flutter.embedding.engine;

public class FlutterJNI {

  /** The JNI factory. */
  public static class c_2 {
    public FlutterJNI a() {
      return new FlutterJNI();
    }
  }
}
