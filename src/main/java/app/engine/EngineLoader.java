/*
 * Builds one shared loader that holds engine settings, a native bridge factory and a thread pool.
 * getInstance creates it lazily through Builder. Builder.fillDefaults supplies every field left
 * null before the constructor copies the three values in. The default settings are built from the
 * other two defaults, so the builder must fill those first. The getters return the fields set at
 * construction.
 */
package app.engine;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import config.EngineConfig;
import settings.EngineSettings;

public final class EngineLoader {

  /**
   * Stays null until the first getInstance call creates the loader.
   */
  public static EngineLoader instance;
  /**
   * Each getInstance call sets this to true before it checks the instance.
   */
  public static boolean initialized = false;
  public EngineSettings settings;
  public FlutterJNI.Factory flutterJniFactory;
  public ExecutorService executor;

  public static final class Builder {
    public EngineSettings settings;
    public FlutterJNI.Factory flutterJniFactory;
    public ExecutorService executor;

    /**
     * Because defaults are filled first, the loader never gets a null factory, executor or
     * settings from the builder. The config argument is passed as null.
     */
    public EngineLoader build() {
      fillDefaults();
      return new EngineLoader(settings, null, flutterJniFactory, executor);
    }

    public Builder() {
      settings = null;
      flutterJniFactory = null;
      executor = null;
    }

    /**
     * Order matters: the default settings are built from flutterJniFactory and executor, so both
     * must be filled before settings.
     */
    public final void fillDefaults() {
      if (flutterJniFactory == null) {
        flutterJniFactory = new FlutterJNI.Factory();
      }
      if (executor == null) {
        // A cached pool makes threads on demand through WorkerThreadFactory and reuses idle ones.
        executor = Executors.newCachedThreadPool(new WorkerThreadFactory());
      }
      if (settings == null) {
        settings = new EngineSettings(this.flutterJniFactory.provideFlutterJNI(), executor);
      }
    }

    public class WorkerThreadFactory implements ThreadFactory {
      // A counter used to number the names of the worker threads.
      public int threadCount = 0;

      // Names each thread created by this factory.
      @Override
      public Thread newThread(Runnable r) {
        Thread thread = new Thread(r);
        // The counter is post-incremented, so the first thread is flutter-worker-0 and the next is
        // flutter-worker-1.
        thread.setName("flutter-worker-" + threadCount++);
        return thread;
      }
    }
  }

  public EngineLoader(
      EngineSettings settings,
      EngineConfig config,
      FlutterJNI.Factory flutterJniFactory,
      ExecutorService executor
      ) {
    this.settings = settings;
    this.flutterJniFactory = flutterJniFactory;
    this.executor = executor;
  }

  /**
   * The first call builds a loader with all defaults; later calls return that same object.
   */
  public static EngineLoader getInstance() {
    initialized = true;

    if (instance == null) {
      Builder builder = new Builder();
      instance = builder.build();
    }
    return instance;
  }

  public EngineConfig getConfig() {
    return null;
  }

  public EngineSettings getSettings() {
    return settings;
  }

  public FlutterJNI.Factory getFlutterJniFactory() {
    return this.flutterJniFactory;
  }

  public ExecutorService getExecutor() {
    return executor;
  }
}
