// Stand-in for the Flutter engine loader's settings: holds the JNI bridge and the executor it is built from.
package settings;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.concurrent.ExecutorService;

public class EngineSettings {
  public final FlutterJNI flutterJNI;
  public final ExecutorService executor;

  public EngineSettings(FlutterJNI flutterJNI, ExecutorService executor) {
    this.flutterJNI = flutterJNI;
    this.executor = executor;
  }
}
