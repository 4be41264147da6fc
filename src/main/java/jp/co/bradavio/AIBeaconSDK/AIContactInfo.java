/*
 * Holds one beacon contact: the beacon's identity, its proximity, RSSI and entered, exited and
 * stayed times, plus a record time and a notification flag. Package code writes the fields
 * directly, while apps read a subset through the public getters. Instances come from a property
 * map, whose present keys overwrite the defaults, or from a field-by-field copy of another
 * instance. Scheme names the database table and columns that stored contacts use.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.provider.BaseColumns;

import java.util.Map;

public class AIContactInfo {
    String proximityUUID = "";
    int major = 0;
    int minor = 0;
    double accuracy = 0.0;
    String beaconId = "";
    String unitId = "";

    int proximity = 0;
    int lastProximity = 0;
    int rssi = 0;
    long enteredTime = 0;
    long exitedTime = 0;
    long stayedTime = 0;

    /**
     * Has no public getter and is not in toString, but AIContactInfoManager sends it as the time
     * value of each uploaded contact.
     */
    long time = 0;

    boolean isNotificationSendToApp = false;

    @PublicAPI(since = "1.4.0")
    public final String unitId() {
        return unitId;
    }

    @PublicAPI(since = "1.4.0")
    public final int proximity() {
        return proximity;
    }

    @PublicAPI(since = "1.4.0")
    public final int lastProximity() {
        return lastProximity;
    }

    @PublicAPI(since = "1.4.0")
    public final int rssi() {
        return rssi;
    }

    @PublicAPI(since = "1.5.0")
    public final long enteredTime() {
        return enteredTime;
    }

    @PublicAPI(since = "1.5.0")
    public final long exitedTime() {
        return exitedTime;
    }

    @PublicAPI(since = "1.4.0")
    public final long stayedTime() {
        return stayedTime;
    }

    /**
     * BaseColumns adds the _ID column name; AIContactInfoManager uses the range, rssi and time
     * names as JSON keys, with range carrying proximity.
     */
    public static class Scheme implements BaseColumns {
        public static final String TABLE_NAME = "contact_info";
        public static final String COLUMN_NAME_UNIT_ID = "unit_id";
        public static final String COLUMN_NAME_RANGE = "range";
        public static final String COLUMN_NAME_RSSI = "rssi";
        public static final String COLUMN_NAME_TIME = "time";
    }

    /**
     * properties must not be null, because setProperties calls containsKey on it directly.
     */
    public static AIContactInfo make(Map<String, Object> properties) {
        AIContactInfo contactInfo = new AIContactInfo();
        contactInfo.setProperties(properties);
        return contactInfo;
    }

    /**
     * A null argument yields a default instance with empty strings, zeros and false. A field added
     * to the class must also be copied here and read in setProperties.
     */
    public static AIContactInfo make(AIContactInfo contactInfo) {
        AIContactInfo contactInfoCopy = new AIContactInfo();
        if (contactInfo != null) {
            contactInfoCopy.proximityUUID = contactInfo.proximityUUID;
            contactInfoCopy.major = contactInfo.major;
            contactInfoCopy.minor = contactInfo.minor;
            contactInfoCopy.accuracy = contactInfo.accuracy;
            contactInfoCopy.beaconId = contactInfo.beaconId;
            contactInfoCopy.unitId = contactInfo.unitId;

            contactInfoCopy.proximity = contactInfo.proximity;
            contactInfoCopy.lastProximity = contactInfo.lastProximity;
            contactInfoCopy.rssi = contactInfo.rssi;
            contactInfoCopy.enteredTime = contactInfo.enteredTime;
            contactInfoCopy.exitedTime = contactInfo.exitedTime;
            contactInfoCopy.stayedTime = contactInfo.stayedTime;

            contactInfoCopy.time = contactInfo.time;

            contactInfoCopy.isNotificationSendToApp = contactInfo.isNotificationSendToApp;
        }
        return contactInfoCopy;
    }

    public void setProperties(Map<String, Object> properties) {
        // An absent key leaves its field unchanged, and a present key hands its value, possibly
        // null, to an AIUtils converter whose fallback is 0, 0.0, 0L or false; each key's name
        // matches its field's name.
        if (properties.containsKey("proximityUUID")) {
            Object nullable = properties.get("proximityUUID");
            proximityUUID = AIUtils.objectToNonNullString(nullable);
        }
        if (properties.containsKey("major")) {
            Object nullable = properties.get("major");
            major = AIUtils.objectToInt(nullable, 0);
        }
        if (properties.containsKey("minor")) {
            Object nullable = properties.get("minor");
            minor = AIUtils.objectToInt(nullable, 0);
        }
        if (properties.containsKey("accuracy")) {
            Object nullable = properties.get("accuracy");
            accuracy = AIUtils.objectToDouble(nullable, 0.0);
        }
        if (properties.containsKey("beaconId")) {
            Object nullable = properties.get("beaconId");
            beaconId = AIUtils.objectToNonNullString(nullable);
        }
        if (properties.containsKey("unitId")) {
            Object nullable = properties.get("unitId");
            unitId = AIUtils.objectToNonNullString(nullable);
        }
        if (properties.containsKey("proximity")) {
            Object nullable = properties.get("proximity");
            proximity = AIUtils.objectToInt(nullable, 0);
        }
        if (properties.containsKey("lastProximity")) {
            Object nullable = properties.get("lastProximity");
            lastProximity = AIUtils.objectToInt(nullable, 0);
        }
        if (properties.containsKey("rssi")) {
            Object nullable = properties.get("rssi");
            rssi = AIUtils.objectToInt(nullable, 0);
        }
        if (properties.containsKey("enteredTime")) {
            Object nullable = properties.get("enteredTime");
            enteredTime = AIUtils.objectToLong(nullable, 0L);
        }
        if (properties.containsKey("exitedTime")) {
            Object nullable = properties.get("exitedTime");
            exitedTime = AIUtils.objectToLong(nullable, 0L);
        }
        if (properties.containsKey("stayedTime")) {
            Object nullable = properties.get("stayedTime");
            stayedTime = AIUtils.objectToLong(nullable, 0L);
        }

        if (properties.containsKey("time")) {
            Object nullable = properties.get("time");
            time = AIUtils.objectToLong(nullable, 0L);
        }

        if (properties.containsKey("isNotificationSendToApp")) {
            Object nullable = properties.get("isNotificationSendToApp");
            isNotificationSendToApp = AIUtils.objectToBoolean(nullable, false);
        }
    }

    /**
     * Covers only the fields with public getters, leaving out the beacon identity fields, time and
     * the notification flag.
     */
    @Override
    public String toString() {
        return "<"
                + this.getClass().getSimpleName()
                + "> {"
                + "unitId="
                + unitId
                + ","

                + "proximity="
                + proximity
                + ","
                + "lastProximity="
                + lastProximity
                + ","
                + "rssi="
                + rssi
                + ","
                + "enteredTime="
                + enteredTime
                + ","
                + "exitedTime="
                + exitedTime
                + ","
                + "stayedTime="
                + stayedTime
                + "}";
    }
}
