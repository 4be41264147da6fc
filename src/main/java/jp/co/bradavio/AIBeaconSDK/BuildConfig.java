package jp.co.bradavio.AIBeaconSDK;

/**
 * The SDK's build switches. AIUtils.getBuildConfigBoolean reads DEBUG_<Class> fields by reflection;
 * a field that is absent reads false, so no class's debug log is on.
 */
final class BuildConfig {
    private BuildConfig() {
    }
}
