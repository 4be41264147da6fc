// Stand-in for the Flutter engine loader's config: only the type is used (the loader never stores one).
package config;

public class EngineConfig {
}
