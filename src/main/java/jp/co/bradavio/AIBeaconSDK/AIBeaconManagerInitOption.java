package jp.co.bradavio.AIBeaconSDK;

/**
 * Options of AIBeaconManager and the values they take when none is given.
 */
final class AIBeaconManagerInitOption {
    private AIBeaconManagerInitOption() {
    }

    static final class Defaults {
        static final int AiBeaconScanOperationType = AIBeaconScanOperationType.WhenInUse;
    }
}
