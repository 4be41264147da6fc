/*
 * Stores beacon contacts in a local database and uploads them to the server in batches on a
 * repeating timer. A single shared instance holds the cycle in seconds and a daemon Timer;
 * startCollectionOfContactInfo starts the timer, and setServerTransmissionCycle clamps the cycle
 * and restarts the timer when the value changes. Each tick, unless a pass is already running,
 * queues a database task that reads pages of rows, groups them by unit id into JSON, sends each
 * page and deletes the stored contacts once a read comes back empty. An upload error ends the pass
 * without deleting, and isSendingToServer is set before a pass is queued and cleared when it ends.
 */
package jp.co.bradavio.AIBeaconSDK;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AIContactInfoManager {
    /**
     * Values are seconds, because the timer multiplies the cycle by 1000 to get milliseconds; the
     * default is one hour and the minimum fifteen seconds.
     */
    static final int defaultServerTransmissionCycle = 3600;
    static final int minimumServerTransmissionCycle = 15;

    private static AIContactInfoManager instance = new AIContactInfoManager();

    int serverTransmissionCycle = 0;

    private Timer serverTransmissionTimer;

    /**
     * Read by the timer thread and written by the timer thread and the database task; while it is
     * true, ticks are skipped so passes don't overlap.
     */
    boolean isSendingToServer = false;

    public static AIContactInfoManager sharedInstance() {
        return instance;
    }

    private AIContactInfoManager() {
        DebugLog("instance created");

        DebugLog("defaultServerTransmissionCycle = " + defaultServerTransmissionCycle);

        DebugLog("minimumServerTransmissionCycle = " + minimumServerTransmissionCycle);

        serverTransmissionCycle = defaultServerTransmissionCycle;
        DebugLog("serverTransmissionCycle = " + serverTransmissionCycle);

        serverTransmissionTimer = null;
    }

    /**
     * Logs only when the build-config flag "DEBUG_" plus this class's simple name is true.
     */
    private static void DebugLog(String message) {
        String DEBUG = "DEBUG_" + AIContactInfoManager.class.getSimpleName();
        if (AIUtils.getBuildConfigBoolean(DEBUG)) {
            AILog.d(message, 1);
        }
    }

    public static void collectContactInfo(AIContactInfo contactInfo) {
        DebugLog("invoke");

        // The insert is handed to AIDatabaseManager.perform, and the block keeps the contactInfo
        // it was given.
        AIDatabaseManager.perform(new AIDatabaseManager.PerformBlock() {
            @Override
            public void run() {
                long rowId = AIDatabaseManager.insertContactInfo(contactInfo);
                DebugLog("insereted last row id: " + rowId);
            }
        });
    }

    /**
     * Builds an object shaped like {unitId: [{range, rssi, time}, ...]}; count is the number of
     * rows read, not the number of unit ids, and a row whose JSON fails is skipped but still
     * counted.
     */
    private static AIDataManager.SendableDataObject getSendableDataObject(long offset, long limit) {
        DebugLog("invoke");

        JSONObject jsonObject = new JSONObject();
        AIDataManager.SendableDataObject sendableDataObject = new AIDataManager.SendableDataObject();

        AIContactInfo[] results = AIDatabaseManager.getContactInfo(offset, limit);
        DebugLog("results.length = " + results.length);
        for (AIContactInfo contactInfo : results) {
            String unitId = contactInfo.unitId();
            try {
                if (jsonObject.has(unitId) == false) {
                    JSONArray jsonArray = new JSONArray();
                    jsonObject.put(unitId, jsonArray);
                }
                // The anonymous JSONObject subclass fills its values in an instance initializer;
                // range holds the proximity.
                JSONObject json = new JSONObject() {
                    {
                        put(AIContactInfo.Scheme.COLUMN_NAME_RANGE, contactInfo.proximity);
                        put(AIContactInfo.Scheme.COLUMN_NAME_RSSI, contactInfo.rssi);
                        put(AIContactInfo.Scheme.COLUMN_NAME_TIME, contactInfo.time);
                    }
                };
                JSONArray unitIdArray = jsonObject.getJSONArray(unitId);
                unitIdArray.put(json);
            } catch (JSONException e) {
                DebugLog("JSONException: message = " + e.getMessage());
            }
        }
        sendableDataObject.count = results.length;
        sendableDataObject.jsonObject = jsonObject;
        DebugLog("dataObject.count = " + sendableDataObject.count);
        return sendableDataObject;
    }

    private AIDataManager.SentResults sendCollectedContactInfo(long offset, long limit) {
        DebugLog("invoke");

        AIDataManager.SentResults results = new AIDataManager.SentResults();
        AIDataManager.SendableDataObject sendableDataObject = getSendableDataObject(offset, limit);

        DebugLog("sendableDataObject.count = " + sendableDataObject.count);

        JSONObject jsonObject = sendableDataObject.jsonObject;
        // An empty JSON means no rows were found at this offset, which gives EndOfData and ends
        // the upload loop.
        if (jsonObject.length() == 0) {
            DebugLog("no contact info to send");
            results.setCode(AIDatabaseManager.SentResultCode.EndOfData);
        } else {
            DebugLog("jsonObject.length = " + jsonObject.length());

            // Only the error of the response is used: null gives ContinueSending, anything else
            // gives Error.
            Error error = AIAPIRequest.sendContactInfo(jsonObject, null, true).error;

            if (error == null) {
                DebugLog("success");
            } else {
                DebugLog("failed: error = " + error.getMessage());
            }

            if (error != null) {
                results.setCode(AIDatabaseManager.SentResultCode.Error).setError(error);
            } else {
                results.setCode(AIDatabaseManager.SentResultCode.ContinueSending);
            }
        }

        return results;
    }

    void serverTransmissionTimerTask() {
        DebugLog("invoke");

        instance.isSendingToServer = true;

        AIDatabaseManager.perform(new AIDatabaseManager.PerformBlock() {
            @Override
            public void run() {
                DebugLog("begin task");
                DebugLog("thread = " + Thread.currentThread().toString());

                // Pages of 100000 rows: with 250000 stored rows, pages at offsets 0, 100000 and
                // 200000 are sent, and the read at 300000 comes back empty and ends the loop.
                long limit = 100000;
                long offset = 0;

                AIDataManager.SentResults results;
                do {
                    results = instance.sendCollectedContactInfo(offset, limit);
                    DebugLog("ret = " + results);
                    DebugLog("error = " + results.error);
                    if (results.code == AIDatabaseManager.SentResultCode.ContinueSending) {
                        offset += limit;
                    } else if (results.code == AIDatabaseManager.SentResultCode.Error) {
                        DebugLog("error task");
                        instance.isSendingToServer = false;
                        return;
                    }
                } while (results.code != AIDatabaseManager.SentResultCode.EndOfData);

                DebugLog("end of data");
                // Deletion is called only after every page was sent, with offset 0 and limit
                // 1000000.
                offset = 0;
                limit = 1000000;
                AIDatabaseManager.deleteContactInfo(offset, limit);
                instance.isSendingToServer = false;

                DebugLog("end task");
            }
        });
    }

    /**
     * Does nothing if a timer already runs; the first tick comes one full cycle after the start
     * and then repeats every cycle, for example every 15000 ms for a 15-second cycle.
     */
    private void startServerTransmissionTimer() {
        if (instance.serverTransmissionTimer == null) {
            DebugLog("server transmission timer start");
            long milliseconds = AIUtils.doubleToLong(instance.serverTransmissionCycle * 1000);
            // A daemon Timer thread does not keep the process's JVM alive on its own.
            Timer timer = new Timer(true); // background thread true
            timer.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   // A tick that arrives while a pass is still running is skipped,
                                   // not queued.
                                   if (instance.isSendingToServer) {
                                       DebugLog("currently transmitting");
                                   } else {
                                       instance.serverTransmissionTimerTask();
                                   }
                               }
                           }, milliseconds, // initial delay
                    milliseconds); // next event delay
            instance.serverTransmissionTimer = timer;
        } else {
            DebugLog("server transmission timer has already started");
        }
    }

    private void stopServerTransmissionTimer() {
        if (instance.serverTransmissionTimer != null) {
            DebugLog("server transmission timer stop");

            // A cancelled Timer can't be scheduled again, so the field is cleared and the next
            // start creates a new Timer.
            instance.serverTransmissionTimer.cancel();
            instance.serverTransmissionTimer = null;
        } else {
            DebugLog("server transmission timer not started");
        }
    }

    public void setServerTransmissionCycle(int value) {
        // Values below the minimum are raised to it: 10 becomes 15, and 3600 is kept as is.
        int newValue = value < minimumServerTransmissionCycle ? minimumServerTransmissionCycle : value;
        boolean changed = serverTransmissionCycle != newValue;
        serverTransmissionCycle = newValue;

        // The timer restarts only when the cycle changes; if it was never started, stop just logs
        // and start then starts it, so changing the cycle also starts uploads.
        if (changed) {
            stopServerTransmissionTimer();
            startServerTransmissionTimer();
        }
    }

    /**
     * Starts only the periodic upload timer; contacts themselves are stored through
     * collectContactInfo.
     */
    public void startCollectionOfContactInfo() {
        DebugLog("invoke");
        instance.startServerTransmissionTimer();
    }
}
