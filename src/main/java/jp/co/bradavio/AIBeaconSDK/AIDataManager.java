package jp.co.bradavio.AIBeaconSDK;

import org.json.JSONObject;

/**
 * The data that moves between the contact store and the upload.
 */
final class AIDataManager {
    private AIDataManager() {
    }

    /**
     * One page of contact records, grouped by unit id, and the number of rows read for it.
     */
    static class SendableDataObject {
        int count = 0;
        JSONObject jsonObject = new JSONObject();
    }

    /**
     * How sending one page ended, and its error if it failed.
     */
    static class SentResults {
        AIDatabaseManager.SentResultCode code = AIDatabaseManager.SentResultCode.EndOfData;
        Error error = null;

        SentResults setCode(AIDatabaseManager.SentResultCode code) {
            this.code = code;
            return this;
        }

        SentResults setError(Error error) {
            this.error = error;
            return this;
        }
    }
}
