/*
 * Sends HTTP POST requests and turns the replies into response objects. request takes a
 * RequestArgs built with chained setters and wraps the network work in an ApiRequestTask. The task
 * runs either as a background AsyncTask or inline on the caller's thread. Either way the reply and
 * the caller's callback travel in a DeliveryContainer to completion, which invokes the callback. A
 * single shared instance, created when the class loads, holds the User-Agent and Accept-Language
 * sent with every request. Helpers flatten parameter maps into form-encoded strings and build the
 * JSON body and common headers from the beacon manager's app id and API key.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.LocaleList;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AIAPIManager {

    /**
     * Any value that is not a HashMap yields an empty string.
     */
    public static String toQueryString(Object value) {
        return objectToQueryString(value);
    }

    private static String objectToQueryString(Object value) {
        return objectToQueryString(value, "", "");
    }

    /**
     * Walks the map recursively; result collects pairs joined by &, and base is the parent key
     * prefix. Example: {a=1, b={c=2}} gives a=1&b%5Bc%5D=2, in HashMap iteration order. Values are
     * rendered with toString and URL-encoded as UTF-8, so a space becomes +.
     */
    private static String objectToQueryString(Object value, String result, String base) {

        if (value instanceof HashMap) {

            for (Map.Entry<String, Object> e : AIUtils.<HashMap<String, Object>>objectToHashMap(value, new HashMap<String, Object>()).entrySet()) {

                // The separator is added only after something has been written, so the first pair
                // has none.
                String delimiter = ((result.isEmpty()) ? "" : "&");

                String key = e.getKey();
                // Keys of a nested map are named after the parent, e.g. base p and key q give
                // p[q]. Only a leaf's full name is URL-encoded, once: the brackets become %5B and %5D.
                if (!base.isEmpty()) {
                    key = base + "[" + key + "]";
                }
                Object val = e.getValue();

                if (val instanceof HashMap) {

                    // A nested map is flattened with a fresh result and this key as its base, then
                    // appended as one chunk.
                    result += delimiter + objectToQueryString(val, "", key);

                } else {

                    try {
                        key = URLEncoder.encode(key, "utf-8");
                    } catch (UnsupportedEncodingException error) {
                    }

                    String text = val.toString();

                    try {
                        text = URLEncoder.encode(text, "utf-8");
                    } catch (UnsupportedEncodingException error) {
                    }

                    result += delimiter + key + "=" + ((text == null) ? "" : text);
                }
            }
        }
        return result;
    }


    /**
     * Logs only when the build config boolean named DEBUG_ followed by this class's simple name is
     * true.
     */
    private static void DebugLog(String msg) {
        String key = "DEBUG_" + AIAPIManager.class.getSimpleName();
        boolean value = AIUtils.getBuildConfigBoolean(key);

        if (value) {

            int offset = 1;
            AILog.d(msg, offset);
        }
    }


    public static void log(String msg) {
        DebugLog(msg);
    }

    /**
     * Legacy sends the form-encoded query string. Since20180515 sends the raw request body
     * gzip-compressed with a gzip content type.
     */
    public enum RequestType
    {
        Legacy,
        Since20180515
    }

    /**
     * Request options with defaults. setUrl, setRequestType and setParameters ignore null so their
     * defaults stay. The other setters store null as given, and every setter returns this for
     * chaining.
     */
    public static class RequestArgs
    {
        String url = "";
        RequestType requestType = RequestType.Legacy;
        Map<String, String> customHeaders = null;
        byte[] requestBody = null;
        HashMap<String, Object> parameters = new HashMap<>();
        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Json;
        AICallbacks.WithAPIResponse callback = null;
        boolean synchronous = false;

        @Override
        public String toString()
        {
            // Leaves the request type, headers and body out of the logged text.
            return
                  "{"
                + "url=" + url
                + "," + "parameters=" + parameters
                + "," + "responseFormat=" + responseFormat
                + "," + "callback=" + callback
                + "," + "synchronous=" + synchronous
                + "}";
        }

        public RequestArgs setUrl(String url)
        {
            if (url != null) {
                this.url = url;
            }

            return this;
        }

        public RequestArgs setRequestType(RequestType requestType)
        {
            if (requestType != null) {
                this.requestType = requestType;
            }

            return this;
        }

        public RequestArgs setCustomHeaders(Map<String, String> customHeaders)
        {
            this.customHeaders = customHeaders;

            return this;
        }

        public RequestArgs setRequestBody(byte[] requestBody)
        {
            this.requestBody = requestBody;

            return this;
        }

        public RequestArgs setParameters(HashMap<String, Object> parameters)
        {
            if (parameters != null) {
                this.parameters = parameters;
            }

            return this;
        }

        public RequestArgs setResponseFormat(AIAPIResponse.Format responseFormat)
        {
            this.responseFormat = responseFormat;

            return this;
        }

        public RequestArgs setCallback(AICallbacks.WithAPIResponse callback)
        {
            this.callback = callback;

            return this;
        }

        public RequestArgs setSynchronous(boolean synchronous)
        {
            this.synchronous = synchronous;

            return this;
        }
    }

    /**
     * doInBackground runs request on a worker thread. onPostExecute then hands its result to
     * completion on the main thread. The subclass built in request(args) supplies the real work.
     */
    public static class ApiRequestTask extends AsyncTask<Void, Integer, DeliveryContainer> {

        private ApiRequestTask() {
        }

        @Override
        public DeliveryContainer doInBackground(Void... params) {
            return request();
        }

        @Override
        public void onPostExecute(DeliveryContainer result) {
            completion(result);
        }

        public DeliveryContainer request()
        {
            return null;
        }

        public AIAPIResponse completion(DeliveryContainer result)
        {
            return null;
        }

        /**
         * With sync false it queues the AsyncTask and returns null, so the response arrives only
         * through the callback. With sync true, request and completion run on the calling thread
         * and the response is returned.
         */
        public AIAPIResponse execute(boolean sync)
        {
            if (!sync) {
                execute();
                return null;
            } else {
                return completion(request());
            }
        }
    }


    /**
     * Asynchronous calls return null at once. Synchronous calls block the caller for the whole
     * round trip, up to the 10-second connect and read timeouts. Android rejects network access on
     * the main thread, so synchronous calls belong on a worker thread.
     */
    public static AIAPIResponse request(RequestArgs args) {
        DebugLog("invoke");

        DebugLog("[0]: begin request task");
        int taskId = 0;
        DebugLog("[0]: taskId = " + taskId);

        // The shared instance supplies the User-Agent and Accept-Language that the task reads.
        AIAPIManager self = sharedInstance();

        DebugLog("[0]: args = " + args);

        boolean synchronous = args.synchronous;
        DebugLog("[0]: synchronous = " + synchronous);

        ApiRequestTask task = new ApiRequestTask() {

            @Override
            public DeliveryContainer request() {

                String url = args.url;                                          log("[0]: url = " + url);

                RequestType requestType = args.requestType;                     log("[0]: requestType = " + requestType);

                Map<String, String> customHeaders = args.customHeaders;         log("[0]: customHeaders = " + customHeaders);

                byte[] requestBody = args.requestBody;                          log("[0]: requestBody = " + ((requestBody) != null ? requestBody : ""));

                HashMap<String, Object> parameters = args.parameters;           log("[0]: params = " + parameters);

                AIAPIResponse.Format responseFormat  = args.responseFormat;     log("[0]: responseFormat = " + responseFormat);

                AICallbacks.WithAPIResponse callback = args.callback;

                String userAgent  = self.userAgent;                             log("[0]: userAgent = " + userAgent);

                String acceptLanguage  = self.acceptLanguage;                   log("[0]: acceptLanguage = " + acceptLanguage);

                // The query string is computed for both request types but is written only in the
                // Legacy branch.
                String queryString = AIAPIManager.toQueryString(parameters);    log("[0]: queryString = " + queryString);

                String contentType = ((requestType == RequestType.Since20180515) ? "application/gzip" : "application/x-www-form-urlencoded"); log("[0]: contentType = " + contentType);

                // #validation
                if (url.isEmpty()) {
                    String message = "url is empty";
                    AILog.d("[0]: error: " + message);
                    // Every failure path returns an error response, whose result stays false,
                    // together with the callback, so completion still notifies the caller.
                    return new DeliveryContainer(new AIAPIResponse().setError(message), callback);
                }

                // #request
                HttpURLConnection connection = null;

                try {
                    // Only the scheme prefix picks the cast; openConnection on an https URL yields
                    // an HttpsURLConnection.
                    if (url.startsWith("https")) {
                        log("[0]: https connection");
                        connection = (HttpsURLConnection) new URL(url).openConnection();
                    } else {
                        connection = (HttpURLConnection) new URL(url).openConnection();
                    }
                } catch (MalformedURLException error) {
                    String message = error.getMessage();
                    log("[0]: MalformedURLException: message = " + message);
                    return new DeliveryContainer(new AIAPIResponse().setError(message), callback);
                } catch (IOException error) {
                    String message = error.getMessage();
                    log("[0]: IOException: message = " + message);
                    return new DeliveryContainer(new AIAPIResponse().setError(message), callback);
                } catch (Exception error) {
                    // Any other exception is only logged and leaves connection null; the null
                    // check below turns that into an error response.
                    log("[0]: Exception: " + error.getClass().getName());
                    log("[0]: Exception: message = " + error.getMessage());
                }

                if (connection == null) {
                    String message = "connection is null";
                    AILog.d("[0]: error: " + message);
                    return new DeliveryContainer(new AIAPIResponse().setError(message), callback);
                }

                // not throw exception - see if statement
                log("[0]: connection url = " + connection.getURL());

                connection.setUseCaches(false);
                // Both timeouts are 10000 ms. A timeout raises an IOException, which is caught in
                // the write or read step.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                // #request-line
                try {
                    connection.setRequestMethod("POST"); // default: GET
                } catch (ProtocolException error) {
                    String message = error.getMessage();
                    return new DeliveryContainer(new AIAPIResponse().setError(message), callback);
                }

                // #request-headers
                // # Content-Type
                connection.setRequestProperty("Content-Type", contentType);

                // # User-Agent
                connection.setRequestProperty("User-Agent", userAgent);

                // # Accept-Language
                connection.setRequestProperty("Accept-Language", acceptLanguage);

                // # custom request headers
                if (customHeaders != null) {
                    // Custom headers are applied after the three standard ones, so a same-named
                    // entry replaces them.
                    Set<Map.Entry<String, String>> set = customHeaders.entrySet();
                    for (Map.Entry<String, String> entry : set) {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }

                // # show already requested headers
                log("[0]: requestHeaders = " + connection.getRequestProperties());

                // #request-body
                connection.setDoInput(true);
                // doOutput must be on before getOutputStream is called.
                connection.setDoOutput(true);

                try {
                    // In gzip mode a null body means nothing is written.
                    if (requestType == RequestType.Since20180515) {

                        // byte-code
                        if (requestBody != null) {

                            log("[0]: requestBody.length = " + requestBody.length);

                            // The two logged lengths compare the raw and compressed sizes of what
                            // goes on the wire.
                            byte[] gzipData = AIUtils.compressGzip(requestBody);

                            log("[0]: gzipData.length = " + gzipData.length);

                            OutputStream os;
                            os = connection.getOutputStream();

                            os.write(gzipData);
                        }

                    } else {

                        // string
                        PrintStream ps;
                        // The query string is already URL-encoded ASCII, so the PrintStream
                        // charset does not change its bytes. Closing the stream ends the body.
                        ps = new PrintStream(connection.getOutputStream());

                        ps.print(queryString);

                        ps.close();
                    }

                } catch (IOException error) {
                    log("[0]: doInput = " + connection.getDoInput());
                    log("[0]: doOutput = " + connection.getDoOutput());
                    // The connection is released before the error is returned, as on the read
                    // failure path.
                    connection.disconnect();
                    String message = error.getMessage();
                    return new DeliveryContainer(new AIAPIResponse().setError(message), callback);
                }

                // # response-headers
                log("[0]: responseHeaders = " + connection.getHeaderFields());

                // #response-line & #response-body
                String responseText;

                try {
                    // response line
                    int responseCode = connection.getResponseCode();

                    log("[0]: responseCode = " + responseCode);

                    // response body
                    InputStream is;
                    is = connection.getInputStream();

                    StringBuilder sb = new StringBuilder();

                    int c;
                    // The body is decoded as UTF-8 text.
                    InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
                    // read returns one char unit per call and -1 at the end. Each unit is appended
                    // as is, so surrogate pairs pass through intact.
                    while ((c = reader.read()) >= 0) {
                        sb.append((char) c);
                    }
                    responseText = sb.toString();

                    log("[0]: responseText = " + responseText);

                } catch (IOException error) {
                    connection.disconnect();
                    String message = error.getMessage();
                    log("[0]: IOException: message = " + message);
                    return new DeliveryContainer(new AIAPIResponse().setError(message), callback);
                }

                // #close
                connection.disconnect();

                switch (responseFormat) {
                    case Json:
                        log("[0]: response format: JSON");

                        String json = responseText;
                        log("[0]: json = " + json);

                        Object intermediateJsonObject = null;

                        // The text is tried first as an object, then as an array; if both fail,
                        // intermediateJsonObject stays null.
                        try {
                            intermediateJsonObject = new JSONObject(json);
                        } catch (JSONException e) {
                            log("[0]: not match JSONObject");
                            try {
                                intermediateJsonObject = new JSONArray(json);
                            } catch (JSONException e2) {
                                log("[0]: not match JSONArray");
                            }
                        }

                        log("[0]: intermediateJsonObject = " + intermediateJsonObject);

                        AIJSONObject jsonObject = null;
                        // An array is converted to a list and an object to a HashMap before
                        // wrapping; a JSONException during conversion returns an error response.
                        if (intermediateJsonObject instanceof JSONArray) {
                            try {
                                jsonObject = new AIJSONObject(AIUtils.jsonToList((JSONArray) intermediateJsonObject));
                            } catch (JSONException error) {
                                String message = error.getMessage();
                                return new DeliveryContainer(new AIAPIResponse().setError(message), callback);
                            }
                        } else if (intermediateJsonObject instanceof JSONObject) {
                            try {
                                jsonObject = new AIJSONObject(AIUtils.<HashMap>objectToHashMap(AIUtils.jsonToMap((JSONObject) intermediateJsonObject)));
                            } catch (JSONException error) {
                                String message = error.getMessage();
                                return new DeliveryContainer(new AIAPIResponse().setError(message), callback);
                            }
                        } else {
                            log("[0]: JSON top-level support only array and object");
                        }

                        log("[0]: jsonObject = " + jsonObject);

                        // result is true even when the text was not JSON. setJsonObject ignores a
                        // null, so the response keeps its default empty object.
                        AIAPIResponse response = new AIAPIResponse(true, responseText).setJsonObject(jsonObject);

                        return new DeliveryContainer(response, callback);

                    case Plain:
                    default:
                        log("[0]: response format: Plain Text");
                        return new DeliveryContainer(new AIAPIResponse(true, responseText), callback);
                }
            }

            @Override
            public AIAPIResponse completion(DeliveryContainer result) {

                log("[0]: container = " + result);

                log("[0]: end request task");

                // A null container yields no callback and a null return.
                if (result == null) {
                    AILog.d("[0]: error: container is null");
                    return null;
                }

                // The callback gets the response, success or error, before it is returned. For
                // async tasks this runs on the main thread.
                if (result.callback != null) {
                    log("[0]: invoke callback");
                    result.callback.call(result.response);
                } else {
                    log("[0]: callback is null");
                }

                return result.response;
            }
        };

        if (!synchronous) {
            task.execute();
            return null;
        } else {
            return task.execute(true);
        }
    }


    /**
     * Pairs a response with the callback to notify. A null response keeps the default empty one,
     * whose result is false.
     */
    public static class DeliveryContainer {
        AIAPIResponse response = new AIAPIResponse();
        AICallbacks.WithAPIResponse callback = null;

        public DeliveryContainer() {
        }

        public DeliveryContainer(AIAPIResponse response, AICallbacks.WithAPIResponse callback) {
            if (response != null) {
                this.response = response;
            }
            this.callback = callback;
        }

        @Override
        public String toString() {
            return
                "{"
                    + "response=" + response
                    + "," + "callback=" + callback
                    + "}";
        }
    }

    /**
     * Singleton Pattern
     */
    private static AIAPIManager instance = new AIAPIManager();

    /**
     * The instance is created eagerly during class initialization. Its constructor reads the
     * beacon manager and application context at that moment, so values set later do not change the
     * User-Agent or Accept-Language.
     */
    public static AIAPIManager sharedInstance() {
        return instance;
    }

    /**
     * appId, apiKey and sdkVer are put first, so same-named keys in data override them. org.json
     * removes a key whose value is null. Returns null on JSONException.
     */
    public static String createRequestData(HashMap<String, Object> data) {
        DebugLog("invoke");

        AIBeaconManager manager;
        manager = AIBeaconManager.sharedInstance();

        DebugLog("AIBeaconManager.sharedInstance = " + manager);

        JSONObject jsonObj = new JSONObject();
        String dataString = null;

        try {
            // appId and apiKey are read from the beacon manager's shared instance at call time.
            jsonObj.put("appId", manager.appId);
            jsonObj.put("apiKey", manager.apiKey);
            // The same SDK version string also appears in the headers and the User-Agent, so all
            // three must change together.
            jsonObj.put("sdkVer", "1.11.0");

            if (data != null) {
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    jsonObj.put(entry.getKey(), entry.getValue());
                }
            }

            DebugLog("jsonObj = " + jsonObj);

            dataString = jsonObj.toString();
            DebugLog("json = " + dataString);
        } catch (JSONException e) {
            String message = e.getMessage();
            DebugLog("JSONException: message = " + message);
            e.printStackTrace();
            return null;
        }

        DebugLog("dataString = " + dataString);

        return dataString;
    }

    /**
     * Provides common HTTP Headers
     *
     * @param customHeaders 引数がnull以外だった場合は常に上書きします
     *
     * @return customHeadersで上書き(マージ)された共通のHeader情報を返します
     */

    public static Map<String, String> getCommonRequestHeader(Map<String, String> customHeaders) {
        DebugLog("invoke");

        // Header values come from the beacon manager at call time, not from the cached instance
        // fields.
        AIBeaconManager manager = AIBeaconManager.sharedInstance();                 DebugLog("AIBeaconManager.sharedInstance = " + manager);

        String appId = manager.appId;
        String apiKey = manager.apiKey;

        // An anonymous HashMap subclass, filled by an instance initializer that captures appId and
        // apiKey.
        Map<String, String> headers = new HashMap<String, String>() {
            {
                put("X-AIB-APP-ID", appId);
                put("X-AIB-API-KEY", apiKey);
                put("X-AIB-SDK-VER", "1.11.0");
            }
        };

        if (customHeaders != null) {
            for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
                headers.put(entry.getKey(), entry.getValue());
            }
        }

        return headers;
    }

    /**
     * Set once in the constructor and read by every request task.
     */
    String userAgent;
    String acceptLanguage;

    private AIAPIManager() {
        DebugLog("instance created");

        // #USER_AGENT
        AIBeaconManager manager = AIBeaconManager.sharedInstance();
        DebugLog("AIBeaconManager.sharedInstance = " + manager);

        // Combines the Android release, device model and display build id in parentheses, then the
        // app id the beacon manager holds when this instance is created.
        userAgent =
                "AIBeaconSDK/1.11.0"
                        + " " + "(Android " + Build.VERSION.RELEASE + ";"
                        + " " + Build.MODEL + " Build/" + Build.DISPLAY + ")"
                        + " " + "AppID/" + manager.appId;

        DebugLog("userAgent = " + userAgent);

        // #accept-language
        acceptLanguage = "";

        Context context;

        // Without an application context, Accept-Language stays empty and requests send it empty.
        if (AIBeaconApplication.applicationContext != null) {

            context = AIBeaconApplication.applicationContext;

            ArrayList<Locale> localeList = new ArrayList<>();

            int versionSDK = Build.VERSION.SDK_INT;

            Configuration config = context.getResources().getConfiguration();

            // API level 24 and above expose the full list of preferred locales; older versions
            // give a single locale.
            if (versionSDK >= Build.VERSION_CODES.N) {

                LocaleList localList = config.getLocales();

                int localeLength = localList.size();
                for (int index = 0; index < localeLength; index++) {
                    Locale locale = localList.get(index);
                    if (locale != null) localeList.add(locale);
                }
            } else {
                Locale locale = config.locale;
                if (locale != null) localeList.add(locale);
            }

            // Each locale becomes language-country, joined by commas. Example: Japanese in Japan,
            // then English in the US, gives ja-JP,en-US. A locale without a country gives a
            // trailing hyphen, such as en-.
            for (Locale locale : localeList) {
                acceptLanguage += ( (acceptLanguage.isEmpty()) ? "" : ",")
                        + locale.getLanguage() + "-" + locale.getCountry();
            }
        }

        DebugLog("acceptLanguage = " + acceptLanguage);
    }

    public void up() {
        DebugLog("invoke");
    }
}
