package jp.co.bradavio.AIBeaconSDK;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The SDK's calls of its API. Each posts to AIBeaconManager.apiBaseUrl plus the call's own path.
 */
final class AIAPIRequest {
    static final String CONTACT_INFO_PATH = "/contact_info";

    private AIAPIRequest() {
    }

    /**
     * Posts the contact records (unit id to its list of range, rssi and time) as the "contactInfo"
     * of the common request data, gzip-compressed. Synchronous, it returns the response; else null,
     * and the response reaches only the callback.
     */
    static AIAPIResponse sendContactInfo(JSONObject contactInfo, AICallbacks.WithAPIResponse callback, boolean synchronous) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("contactInfo", contactInfo);
        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl(AIBeaconManager.sharedInstance().apiBaseUrl + CONTACT_INFO_PATH)
                .setRequestType(AIAPIManager.RequestType.Since20180515)
                .setRequestBody(AIAPIManager.createRequestData(data).getBytes(StandardCharsets.UTF_8))
                .setCustomHeaders(AIAPIManager.getCommonRequestHeader(null))
                .setCallback(callback)
                .setSynchronous(synchronous);
        return AIAPIManager.request(args);
    }
}
