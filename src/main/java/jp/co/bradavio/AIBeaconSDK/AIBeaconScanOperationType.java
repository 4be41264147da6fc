package jp.co.bradavio.AIBeaconSDK;

/**
 * mode of operation
 */
public final class AIBeaconScanOperationType {

    private AIBeaconScanOperationType() {

    }

    /**
     * AI Beacon can be detected even when the application is running in the background
     */
    public static final int Always = 0;

    /**
     * AI Beacon is detected while the application is in use.
     */
    public static final int WhenInUse = 1;

    public static String logicalNameOf(int value) {
        // for DEBUG
        String result = "";

        // Values other than Always and WhenInUse give an empty string.
        switch (value) {
            case AIBeaconScanOperationType.Always: {
                result = "Always";
                break;
            }
            case AIBeaconScanOperationType.WhenInUse: {
                result = "When in use";
                break;
            }
        }
        return result;
    }

    public static int getValidValue(int value) {
        // Values outside 0..1 fall back to the configured default; for example, 5 yields
        // AIBeaconManagerInitOption.Defaults.AiBeaconScanOperationType.
        return (value >= Always) && (value <= WhenInUse) ? value : AIBeaconManagerInitOption.Defaults.AiBeaconScanOperationType;
    }
}
