/*
 * Gathers the SDK's stateless static helpers: loose conversions from objects, map values and
 * strings to typed values with caller-supplied defaults, UUID and version-string handling, gzip,
 * JSON-to-collection conversion, permission checks, thread hand-offs and access to the
 * "AIBeaconSDK" preferences file. Most helpers catch their own failures and fall back to a default
 * instead of throwing, so callers must treat that default as "not available". The typed map
 * getters call getFromMap first and then an objectTo… or stringTo… converter, and those converters
 * end in the stringToBoxed… parsers. Permission and notification helpers use AndroidX when its
 * ActivityCompat class loads, and otherwise reach the legacy support library by reflection. Debug
 * output from these helpers passes through DebugLog, which is switched on by a BuildConfig boolean
 * looked up by name.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AIUtils
{
    /**
     * Writes msg only when BuildConfig declares a boolean field named "DEBUG_AIUtils" that is set
     * to true. The field is looked up by reflection on every call, and callers build the message
     * string even when logging is off.
     */
    private static void DebugLog(String msg)
    {
        if (AIUtils.getBuildConfigBoolean("DEBUG_" + AIUtils.class.getSimpleName())) {
            AILog.d(msg, 1);
        }
    }

    /**
     * Reformats only a bare 32-digit hex string into the hyphenated 8-4-4-4-12 form. For example,
     * "0123456789abcdef0123456789abcdef" becomes "01234567-89ab-cdef-0123-456789abcdef". Anything
     * else, including an already hyphenated UUID, comes back unchanged. uuid must not be null,
     * because Pattern.matches dereferences it.
     */
    public static String adjustUUID(String uuid)
    {
        DebugLog("uuid = " + uuid);

        String msg = "not need to adjust";
        String retUUID = uuid;
        final String matchPattern = "^[0-9a-fA-F]{32}$";
        // The do/while(false) block serves as a breakable scope. A break jumps to the shared
        // logging and return, and this pattern recurs throughout the class.
        do {
            if ( ! Pattern.matches(matchPattern, uuid)) {
                break;
            }

            // The five capture groups match the 8-4-4-4-12 split. The full-string check above
            // guarantees that the replacement always applies.
            final Pattern pattern = Pattern.compile("^([0-9a-fA-F]{8})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]{12})$");
            retUUID = pattern.matcher(uuid).replaceFirst("$1-$2-$3-$4-$5");
            msg = "adjusted UUID = " + retUUID;
        } while (false);

        DebugLog(msg);

        return retUUID;
    }

    /**
     * Returns o typed as T, or null when o is not an instance of clazz. A null o also yields null,
     * because Class.cast passes null through.
     */
    public static <T> T cast(Object o, Class<T> clazz)
    {
        try {
            return clazz.cast(o);
        } catch (ClassCastException e) {}
        return null;
    }

    /**
     * Uses AndroidX ActivityCompat when it can be loaded, and otherwise calls the support
     * library's checkSelfPermission by reflection. Any reflection failure is logged and reported
     * as not granted, so false means "denied or could not be checked".
     */
    @TargetApi(Build.VERSION_CODES.M) public static boolean checkPermission(Context context, String permission)
    {
        DebugLog("invoke");
        DebugLog("context = " + context);
        DebugLog("permission = " + permission);

        boolean isGranted = false;
        do {
            if (AIUtils.exitstsClass("androidx.core.app.ActivityCompat")) {
                DebugLog("use AndroidX");
                final int res = ActivityCompat.checkSelfPermission(context, permission);
                isGranted = (res == PackageManager.PERMISSION_GRANTED);
            } else {
                DebugLog("use Support Library v4 (Legacy)");
                try {
                    // The legacy class is looked up by name, so it is needed at run time only on
                    // this branch.
                    final Class clazz = Class.forName("android.support.v4.app.ActivityCompat");
                    final Method method = clazz.getMethod("checkSelfPermission", Context.class, String.class);
                    // invoke returns a boxed Integer, and the cast unboxes it for comparison with
                    // PERMISSION_GRANTED.
                    final int res = (int) (method.invoke(null, context, permission));
                    isGranted = (res == PackageManager.PERMISSION_GRANTED);
                } catch (Exception e) {
                    DebugLog("Exception: " + e.getClass().getName());
                    DebugLog("Exception: message = " + e.getMessage());
                }
            }
        } while (false);

        DebugLog("isGranted = " + isGranted);

        return isGranted;
    }

    /**
     * Returns true only when the array is non-empty and every entry is granted. A null or empty
     * array gives false rather than a vacuous true, and the loop stops at the first denied
     * permission.
     */
    @TargetApi(Build.VERSION_CODES.M) public static boolean checkPermissions(Context context, String[] permissions)
    {
        DebugLog("invoke");

        boolean isAllGranted = true;
        do {
            if (permissions == null) {
                isAllGranted = false;
                break;
            }
            if (permissions.length == 0) {
                isAllGranted = false;
                break;
            }

            for (String permission : permissions) {
                final boolean check = AIUtils.checkPermission(context, permission);
                if ( ! check) {
                    isAllGranted = false;
                    break;
                }
            }
        } while (false);

        return isAllGranted;
    }

    /**
     * Performs no check here. Because of erasure the cast is unchecked, so a wrong type surfaces
     * as a ClassCastException where the caller assigns or uses the result.
     */
    public static <T> T uncheckedCast(Object o) throws ClassCastException
    {
        return (T) o;
    }

    /**
     * Accepts either the bare 32-hex-digit form or the hyphenated 8-4-4-4-12 form, in any letter
     * case. "01234567-89AB-cdef-0123-456789abcdef" passes, while braces or surrounding whitespace
     * fail. A null uuid throws from Pattern.matches.
     */
    public static boolean validateUUID(String uuid)
    {
        DebugLog("uuid = " + uuid);
        final String matchPattern1 = "^[0-9a-fA-F]{32}$";
        final String matchPattern2 = "^[0-9a-fA-F]{8}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{12}$";

        boolean isValidUUID = true;
        do {
            if (Pattern.matches(matchPattern1, uuid)) {
                DebugLog("valid UUID");
                break;
            }
            if (Pattern.matches(matchPattern2, uuid)) {
                DebugLog("valid UUID");
                break;
            }

            DebugLog("invalid UUID");

            isValidUUID = false;
        } while (false);

        return isValidUUID;
    }

    /**
     * Components are expected in 0..1; each is scaled by 255 and truncated, so 0.5 maps to 127 and
     * 1.0 to 255. The arguments are reordered because Color.argb takes alpha first.
     */
    public static int colorByRgba(float r, float g, float b, float a)
    {
        return Color.argb((int) (255*a), (int) (255*r), (int) (255*g), (int) (255*b));
    }

    public static int compareVersion(String ver1, String ver2)
    {
        DebugLog("ver1 = \"" + ver1 + "\", ver2 = \"" + ver2 + "\"");

        final String delimiter = "\\.";
        // A limit of 0 drops trailing empty strings, so "1.2." splits into two parts, not three.
        final int limit = 0;
        final String[] ver1array = ver1.split(delimiter, limit);
        final String[] ver2array = ver2.split(delimiter, limit);

        DebugLog("ver1array = " + Arrays.toString(ver1array));
        DebugLog("ver2array = " + Arrays.toString(ver2array));

        int ver1major = 0;
        int ver2major = 0;
        int ver1minor = 0;
        int ver2minor = 0;
        int ver1rev = 0;
        int ver2rev = 0;
        if (ver1array.length > 0) {
            ver1major = AIUtils.stringToInt(ver1array[0], 0);
        }
        if (ver2array.length > 0) {
            ver2major = AIUtils.stringToInt(ver2array[0], 0);
        }
        if (ver1array.length > 1) {
            ver1minor = AIUtils.stringToInt(ver1array[1], 0);
        }
        if (ver2array.length > 1) {
            ver2minor = AIUtils.stringToInt(ver2array[1], 0);
        }
        if (ver1array.length > 2) {
            ver1rev = AIUtils.stringToInt(ver1array[2], 0);
        }
        if (ver2array.length > 2) {
            ver2rev = AIUtils.stringToInt(ver2array[2], 0);
        }

        DebugLog("ver1: major = " + ver1major + ", minor = " + ver1minor + ", rev = " + ver1rev);
        DebugLog("ver2: major = " + ver2major + ", minor = " + ver2minor + ", rev = " + ver2rev);

        // The first differing level decides the result. Lower levels are compared only when all
        // higher ones are equal.
        int ret = 0;
        do {
            // check major version
            if (ver1major != ver2major) {
                ret = (ver1major > ver2major) ? 1 : -1;
                break;
            }

            // check minor version
            if (ver1minor != ver2minor) {
                ret = (ver1minor > ver2minor) ? 1 : -1;
                break;
            }

            // check revision version
            if (ver1rev != ver2rev) {
                ret = (ver1rev > ver2rev) ? 1 : -1;
                break;
            }
        } while (false);

        DebugLog("ret = " + ret + " (" + (ret == 0 ? "ver1 == ver2" : ret == 1 ? "ver1 > ver2" : ret == -1 ? "ver1 < ver2" : "") + ")");

        return ret;
    }

    /**
     * Returns the gzip encoding of rawByteArray. If writing fails, the error is logged and
     * whatever already reached bOut is returned. finish() writes the gzip trailer before close(),
     * and bOut stays readable after the gzip stream closes because closing a ByteArrayOutputStream
     * has no effect.
     */
    public static byte[] compressGzip(byte[] rawByteArray)
    {
        final ByteArrayOutputStream bOut = new ByteArrayOutputStream(16384);
        GZIPOutputStream gzOut = null;
        try {
            gzOut = new GZIPOutputStream(bOut);
            gzOut.write(rawByteArray);
            gzOut.finish();
        } catch (IOException e) {
            AILog.e("IOException: message = " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (gzOut != null) {
                try {
                    gzOut.close();
                } catch (IOException e) {
                    AILog.e("IOException: message = " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        return bOut.toByteArray();
    }

    /**
     * Builds a new list of the same size and order. Null elements, and elements that are not
     * instances of clazz, become null entries instead of being dropped, so indexes still line up
     * with the input.
     */
    public static <T> List<T> convertListElements(List list, Class<T> clazz)
    {
        final List<T> ret = new ArrayList<T>();
        for (Object elem : list) {
            T elem_converted;
            try {
                elem_converted = (elem != null) ? clazz.cast(elem) : null;
            } catch (ClassCastException e) {
                DebugLog("ClassCastException: message = " + e.getMessage());
                elem_converted = null;
            }

            ret.add(elem_converted);
        }

        return ret;
    }

    /**
     * Truncates toward zero under Java's narrowing rules: 2.9 becomes 2 and -2.9 becomes -2. NaN
     * becomes 0, and values beyond the long range clamp to Long.MIN_VALUE or Long.MAX_VALUE.
     */
    public static long doubleToLong(double value)
    {
        return (long) value;
    }

    /**
     * Returns the constant's declaration index. int2enum reverses this, so the mapping holds only
     * while the enum's constant order stays the same.
     */
    public static int enum2int(Enum enumValue)
    {
        return enumValue.ordinal();
    }

    /**
     * Output of each stream is joined with "\n" and has no trailing newline. Stderr is read on a
     * thread of its own while stdout is read, so a full pipe never blocks the command. If the
     * process cannot start or the wait is interrupted, the result keeps its defaults: exit status
     * 1 and empty strings. The process is destroyed at the end, which closes its streams.
     */
    public static CommandResult execShellCommand(String... command)
    {
        // Created first so that every failure path still returns an object carrying the defaults
        // from CommandResult.
        final CommandResult ret = new CommandResult();
        String line;
        Process process = null;
        try {
            process = new ProcessBuilder(command).start();
            final BufferedReader stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            final StringBuilder stderrBuilder = new StringBuilder();
            final Thread stderrThread = new Thread(new Runnable() {
                @Override
                public void run()
                {
                    String line;
                    try {
                        while ((line = stderr.readLine()) != null) {
                            if ( ! stderrBuilder.toString().isEmpty()) {
                                stderrBuilder.append("\n");
                            }
                            stderrBuilder.append(line);
                        }
                    } catch (IOException e) {
                        DebugLog("IOException: message = " + e.getMessage());
                    }
                }
            });
            stderrThread.start();
            final BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
            final StringBuilder stdoutBuilder = new StringBuilder();
            while ((line = stdout.readLine()) != null) {
                if ( ! stdoutBuilder.toString().isEmpty()) {
                    stdoutBuilder.append("\n");
                }
                stdoutBuilder.append(line);
            }
            ret.stdout = stdoutBuilder.toString();
            // join waits for the reader thread to finish. Only then is stderrBuilder complete and
            // no longer appended to, so it is safe to copy into the result.
            stderrThread.join();
            ret.stderr = stderrBuilder.toString();
            // waitFor runs only after both streams have reached end of file, so the exit status is
            // read once the child has closed its output.
            ret.exitStatus = process.waitFor();
        } catch (IOException e) {
            DebugLog("IOException: message = " + e.getMessage());
        } catch (InterruptedException e) {
            DebugLog("InterruptedException: message = " + e.getMessage());
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        return ret;
    }

    /**
     * Returns whether Class.forName can load the named class; loading also runs the class's static
     * initializer. The permission, notification and permission-request helpers probe
     * "androidx.core.app.ActivityCompat" with it to choose between AndroidX and the legacy support
     * library.
     */
    public static boolean exitstsClass(String name)
    {
        DebugLog("invoke");
        DebugLog("name = " + name);

        boolean exitsts = true;
        try {
            final Class clazz = Class.forName(name);
            DebugLog("class = " + clazz);
        } catch (ClassNotFoundException e) {
            DebugLog("ClassNotFoundException: message = " + e.getMessage());
            exitsts = false;
        }

        return exitsts;
    }

    /**
     * Derives a UUID-shaped string from origin. The MD5 digest of origin's default-charset bytes
     * is written as 32 lowercase hex digits, the whole string is reversed character by character,
     * and the result is cut 8-4-4-4-12. The same input always gives the same output, and no
     * version or variant bits are set. An empty or whitespace-only origin, or a missing MD5
     * provider, yields "".
     */
    public static String genUUID(String origin)
    {
        DebugLog("invoke");

        final String RET_DEFAULT = "";

        String ret = RET_DEFAULT;
        do {
            if (isEmpty(origin)) {
                DebugLog("origin is empty");
                break;
            }

            MessageDigest md;
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                DebugLog("NoSuchAlgorithmException: message = " + e.getMessage());
                e.printStackTrace();
                break;
            }

            final byte[] digest = md.digest(origin.getBytes());
            final StringBuilder hexString = new StringBuilder(2 * digest.length);
            for (byte b : digest) {
                // Masking with 0x0ff turns the signed byte into 0..255, so a byte of -1 prints as
                // "ff" rather than a sign-extended value. "%02x" keeps a leading zero, giving
                // exactly two digits per byte.
                hexString.append(String.format("%02x", 0x0ff & b));
            }
            // Reversing also swaps the two digits of each byte. For example, a last byte of 0x1f
            // ends up as "f1" at the start of the string.
            String md5 = hexString.reverse().toString();

            ret = md5.substring(0, 8) + "-" +
                  md5.substring(8, 12) + "-" +
                  md5.substring(12, 16) + "-" +
                  md5.substring(16, 20) + "-" +
                  md5.substring(20, 32);
        } while (false);

        return ret;
    }

    /**
     * Fetches the advertising ID on an AsyncTask worker thread and delivers it, lower-cased, to
     * callback from onPostExecute, which AsyncTask runs on the main thread. Lookup exceptions and
     * a null info object are reported as "". The call returns at once; the result arrives only
     * through the callback, and a null callback simply discards it.
     */
    public static void getAdId(final Context context, final AICallbacks.WithString callback)
    {
        DebugLog("invoke");

        final AsyncTask<Context, Integer, String> task = new AsyncTask<Context, Integer, String>() {
            @Override
            protected String doInBackground(Context... params)
            {
                String ret = "";

                AdvertisingIdClient.Info adInfo;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(params[0]);
                } catch (IOException e) {
                    AIUtils.log("IOException: message = " + e.getMessage());
                    e.printStackTrace();
                    return ret;
                } catch (GooglePlayServicesNotAvailableException e) {
                    AIUtils.log("GooglePlayServicesNotAvailableException: message = " + e.getMessage());
                    e.printStackTrace();
                    return ret;
                } catch (GooglePlayServicesRepairableException e) {
                    AIUtils.log("GooglePlayServicesRepairableException: message = " + e.getMessage());
                    e.printStackTrace();
                    return ret;
                }

                do {
                    if (adInfo == null) {
                        AIUtils.log("adInfo is null");
                        break;
                    }

                    // The limit-ad-tracking flag is only logged; the ID is still returned when
                    // tracking is limited.
                    AIUtils.log("optOut = " + adInfo.isLimitAdTrackingEnabled());

                    ret = adInfo.getId();
                    AIUtils.log("adId = " + ret);

                    // treat the all-zero id as empty on Android 12 and later
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ret.equals("00000000-0000-0000-0000-000000000000")) {
                            ret = "";
                        }
                    }
                } while (false);

                return ret;
            }

            @Override
            protected void onPostExecute(final String adId)
            {
                // Lower-casing here gives every consumer, including getAiBeaconDeviceUuid, a
                // single letter case.
                final String adId_lc = adId.toLowerCase();
                AIUtils.log("adId = " + adId_lc);
                if (callback != null) {
                    callback.call(adId_lc);
                }
            }
        };

        task.execute(context);
    }

    /**
     * Blocks the calling thread until getAdId's callback has stored a value, then returns that
     * lower-cased advertising ID or "". If the wait is interrupted, the list may still be empty,
     * and "" is returned.
     */
    public static String getAiBeaconDeviceUuid(final Context context)
    {
        // The list is a final holder that the anonymous callback can write into.
        final List<String> ret = new ArrayList<String>();

        // The semaphore starts with zero permits, so acquire waits until the callback releases
        // one.
        final Semaphore semaphore = new Semaphore(0);
        AIUtils.getAdId(context, new AICallbacks.WithString() {
            @Override
            public void call(String adId)
            {
                ret.add(adId);
                semaphore.release();
            }
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {}

        String ret_str = "";
        if (ret.size() > 0) {
            ret_str = ret.get(0);
        }

        return ret_str;
    }

    public static String getAndroidId(Context context)
    {
        return getAndroidId(context, null);
    }

    /**
     * Returns Settings.Secure.ANDROID_ID, or defaultValue when context is null or the setting
     * reads as null. The one-argument overload passes null as that default.
     */
    public static String getAndroidId(Context context, String defaultValue)
    {
        do {
            if (context == null) {
                break;
            }

            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null) {
                defaultValue = androidId;
            }
        } while (false);

        return defaultValue;
    }

    /**
     * Reads "AndroidUUID" from the "AIBeaconSDK" preferences. Returns "" when context is null or
     * the key is absent; nothing in this class writes that key.
     */
    public static String getAndroidUuid(Context context)
    {
        String ret = "";
        do {
            final SharedPreferences sp = AIUtils.getSharedPreference(context);
            if (sp == null) {
                break;
            }
            ret = sp.getString("AndroidUUID", "");
        } while (false);

        return ret;
    }

    /**
     * Starts from defaultValue, or "" when it is null, and replaces it with the application label
     * from PackageManager. A failed lookup keeps the default.
     */
    public static String getAppName(Context context, String defaultValue)
    {
        String appNameStr = (defaultValue != null) ? defaultValue : "";
        if (context == null) {
            return appNameStr;
        }

        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            appNameStr = pm.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog("NameNotFoundException: message = " + e.getMessage());
        }

        DebugLog("appName = " + appNameStr);

        return appNameStr;
    }

    /**
     * Only a Boolean value counts. A stored "true" string or the number 1 falls back to
     * defaultValue, and so does a key present with a null value.
     */
    public static boolean getBooleanFromMap(Map<String, ?> map, String key, boolean defaultValue) {
        return AIUtils.objectToBoolean(AIUtils.getFromMap(map, key, defaultValue), defaultValue);
    }

    /**
     * Reads a static boolean field of BuildConfig by name. A missing field or blocked access
     * yields false, so any flag not declared there is off.
     */
    public static boolean getBuildConfigBoolean(final String name)
    {
        boolean ret = false;
        try {
            Field field = BuildConfig.class.getDeclaredField(name);
            field.setAccessible(true);
            ret = field.getBoolean(null);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {}

        return ret;
    }

    /**
     * Formats the stack frame at index 4 as "SimpleClass#method:line", which is a fixed distance
     * from this method's own frame. The class part is the text after the last dot, so a nested
     * class shows as, for example, "Outer$Inner". Line numbers the runtime reports as zero or
     * negative print as 0. A stack too short gives "[Unknown]#[Unknown]:0".
     */
    public static String getCallerMetaInfo()
    {
        String fileName = "[Unknown]";
        String funcName = "[Unknown]";
        int line = 0;
        do {
            // take the frame four levels up the stack
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            if (stackTrace.length <= 4) {
                break;
            }

            final StackTraceElement stackTraceElement = stackTrace[4];

            final String[] splitStrs = stackTraceElement.getClassName().split("\\.");
            if (splitStrs.length > 0) {
                fileName = splitStrs[splitStrs.length - 1];
            }
            funcName = stackTraceElement.getMethodName();
            line = stackTraceElement.getLineNumber();
        } while (false);

        return fileName + "#" + funcName + ":" + ((line > 0) ? line : 0);
    }

    /**
     * Converts Integer, Long, Float and Double values by widening, and parses a String. A missing
     * key, a null value or any other type, such as Boolean, returns defaultValue. Example: a
     * stored "2.5" gives 2.5, while "abc" gives defaultValue.
     */
    public static double getDoubleFromMap(Map<String, ?> map, String key, double defaultValue) {
        final Object valueObj = AIUtils.getFromMap(map, key, defaultValue);

        do {
            if (valueObj instanceof Integer) {
                final Integer valueInt = (Integer) valueObj;
                defaultValue = valueInt.doubleValue();
                break;
            }
            if (valueObj instanceof Long) {
                final Long valueLong = (Long) valueObj;
                defaultValue = valueLong.doubleValue();
                break;
            }
            if (valueObj instanceof Float) {
                final Float valueFloat = (Float) valueObj;
                defaultValue = valueFloat.doubleValue();
                break;
            }
            if (valueObj instanceof Double) {
                final Double valueDouble = (Double) valueObj;
                defaultValue = valueDouble;
                break;
            }
            if (valueObj instanceof String) {
                final String valueString = (String) valueObj;
                defaultValue = AIUtils.stringToDouble(valueString, defaultValue);
                break;
            }
        } while (false);

        return defaultValue;
    }

    /**
     * Opens or creates the encrypted "AIBeaconSDK_encrypted_preferences" file with a master key
     * from MasterKeys.getOrCreate. Keys are encrypted with AES256-SIV and values with AES256-GCM.
     * Returns null when context is null or key or file setup throws, so callers must null-check
     * the result. A new instance is built on every call.
     */
    public static SharedPreferences getEncryptedSharedPreference(Context context)
    {
        do {
            if (context == null) {
                DebugLog("context is null");
                break;
            }
            try {
                return EncryptedSharedPreferences.create("AIBeaconSDK_encrypted_preferences", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), context, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            } catch (GeneralSecurityException e) {
                DebugLog("GeneralSecurityException: message = " + e.getMessage());
            } catch (IOException e) {
                DebugLog("IOException: message = " + e.getMessage());
            }
        } while (false);

        return null;
    }

    /**
     * Returns the mapped value whenever the key is present, even when that value is null.
     * defaultValue is returned only when the map is null, the key is absent, or map.get throws,
     * for example on a map that rejects null keys. So {"k": null} with default 5 gives null, not
     * 5, and the typed getters then treat that null as their own default.
     */
    public static Object getFromMap(Map<String, ?> map, String key, Object defaultValue)
    {
        DebugLog("invoke");
        DebugLog("key = " + key + ", defaultValue = " + defaultValue);

        do {
            if (map == null) {
                DebugLog("map is null");
                break;
            }

            Object valueObj;
            // Only this lookup is guarded; an exception thrown by it leaves defaultValue as the
            // result.
            try {
                valueObj = map.get(key);
            } catch (Exception e) {
                DebugLog("Exception: " + e.getClass().getName());
                DebugLog("Exception: message = " + e.getMessage());
                break;
            }

            if (map.containsKey(key)) {
                defaultValue = valueObj;

                DebugLog("value = " + valueObj + " (" + ((valueObj != null) ? valueObj.getClass().getSimpleName() : "null") + ")");

                break;
            }

            DebugLog("map does not contain '" + key + "' key");
        } while (false);

        return defaultValue;
    }

    /**
     * Narrows numbers under Java's rules. Double 3.9 becomes 3, Double 1e10 clamps to
     * Integer.MAX_VALUE, and Long 4294967297 keeps only its low 32 bits, giving 1. A String must
     * be a plain integer, so "3.5" yields defaultValue.
     */
    public static int getIntFromMap(Map<String, ?> map, String key, int defaultValue) {
        final Object valueObj = AIUtils.getFromMap(map, key, defaultValue);

        do {
            if (valueObj instanceof Integer) {
                final Integer valueInt = (Integer) valueObj;
                defaultValue = valueInt;
                break;
            }
            if (valueObj instanceof Long) {
                final Long valueLong = (Long) valueObj;
                defaultValue = valueLong.intValue();
                break;
            }
            if (valueObj instanceof Float) {
                final Float valueFloat = (Float) valueObj;
                defaultValue = valueFloat.intValue();
                break;
            }
            if (valueObj instanceof Double) {
                final Double valueDouble = (Double) valueObj;
                defaultValue = valueDouble.intValue();
                break;
            }
            if (valueObj instanceof String) {
                final String valueString = (String) valueObj;
                defaultValue = AIUtils.stringToInt(valueString, defaultValue);
                break;
            }
        } while (false);

        return defaultValue;
    }

    /**
     * Returns the entries that are not granted, in input order, as a new array; the array is empty
     * when everything is granted. permissions must not be null, because its length is logged
     * first.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static String[] getNotGrantedPermissions(final Context context, final String[] permissions)
    {
        DebugLog("permissions.length = " + permissions.length);

        final List<String> notGrantedPermissions = new ArrayList<String>();
        for (String permission : permissions) {
            if ( ! AIUtils.checkPermission(context, permission)) {
                notGrantedPermissions.add(permission);
            }
        }

        final String[] ret = notGrantedPermissions.toArray(new String[0]);

        DebugLog("notGrantedPermissions.length = " + ret.length);

        return ret;
    }

    /**
     * Returns the application context's package name. Returns defaultValue, with null turned into
     * "", when context or its application context is null.
     */
    public static String getPackageName(final Context context, String defaultValue)
    {
        if (defaultValue == null) {
            defaultValue = "";
        }

        do {
            if (context == null) {
                DebugLog("context is null");
                break;
            }

            final Context applicationContext = context.getApplicationContext();
            if (applicationContext == null) {
                DebugLog("applicationContext is null");
                break;
            }

            final String packageName = applicationContext.getPackageName();

            DebugLog("packageName = " + packageName);

            defaultValue = packageName;
        } while (false);

        return defaultValue;
    }

    /**
     * Prefixes the package name with "package:". With a null context and a null default, the
     * result is just "package:".
     */
    public static Uri getPackageNameUri(final Context context, String defaultValue)
    {
        final Uri ret = Uri.parse("package:" + getPackageName(context, defaultValue));
        DebugLog("uri = " + ret);

        return ret;
    }

    /**
     * Maps an ordinal back to its constant. A value outside 0 to count-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static <E extends Enum<E>> E int2enum(Class<E> enumClazz , int value)
    {
        return enumClazz.getEnumConstants()[value];
    }

    /**
     * Formats only the low eight bits as two uppercase hex digits. 10 gives "0A", 255 gives "FF",
     * and 300 (0x12C) gives "2C". -1 also gives "FF", because the masks keep only the lowest two
     * nibbles.
     */
    public static String int2twoDigitHex(int value) {
        StringBuilder ret = new StringBuilder();
        ret.append(Character.forDigit((value >> 4) & 0x0f, 16));
        ret.append(Character.forDigit(value & 0x0f, 16));

        return ret.toString().toUpperCase();
    }

    /**
     * Looks up methodName with exactly parameterTypes among the methods declared by the object's
     * runtime class itself, not inherited ones, makes it accessible and invokes it. A null object,
     * or any failure including an exception thrown by the method, returns null. That null cannot
     * be told apart from a method that returns null.
     */
    public static Object invokeMethod(Object object, String methodName, Class[] parameterTypes, Object[] args)
    {
        if (object == null) {
            return null;
        }

        try {
            final Method method = object.getClass().getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method.invoke(object, args);
        } catch (Exception e) {
            DebugLog("Exception: " + e.getClass().getName());
            DebugLog("Exception: message = " + e.getMessage());
            return null;
        }
    }

    /**
     * A null array yields "", and a null glue is treated as "".
     */
    public static String join(String[] array, String glue)
    {
        do {
            if (array == null) {
                break;
            }

            StringBuilder builder = new StringBuilder();
            if (glue == null) {
                glue = "";
            }
            for (String str : array) {
                builder.append(str).append(glue);
            }

            return builder.toString();
        } while (false);

        return "";
    }

    /**
     * Concatenates the elements with nothing between them.
     */
    public static String join(String[] array)
    {
        return join(array, "");
    }

    /**
     * Recursively turns a JSONArray into an ArrayList. JSONObject.NULL becomes Java null, nested
     * arrays become lists and nested objects become HashMaps, so the result holds only plain Java
     * values.
     */
    public static List jsonToList(JSONArray jArray) throws JSONException
    {
        final List list = new ArrayList();
        for (int i = 0; i < jArray.length(); ++i) {
            Object value = jArray.get(i);
            value = value == JSONObject.NULL ? null : value;
            if (value instanceof JSONArray) {
                value = AIUtils.jsonToList((JSONArray) value);
            }
            else if (value instanceof JSONObject) {
                value = AIUtils.jsonToMap((JSONObject) value);
            }
            list.add(value);
        }

        return list;
    }

    /**
     * Recursively converts a JSONObject into a HashMap, with the same conversions as jsonToList.
     * Passing JSONObject.NULL itself yields an empty map. The result keeps no key order, because
     * HashMap has none.
     */
    public static Map jsonToMap(JSONObject jObject) throws JSONException
    {
        Map map = new HashMap();
        do {
            if (jObject == JSONObject.NULL) {
                break;
            }

            Iterator<String> keys = jObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jObject.get(key);
                value = value == JSONObject.NULL ? null : value;
                if (value instanceof JSONArray) {
                    value = AIUtils.jsonToList((JSONArray) value);
                }
                else if (value instanceof JSONObject) {
                    value = AIUtils.jsonToMap((JSONObject) value);
                }
                map.put(key, value);
            }
        } while (false);

        return map;
    }

    /**
     * Exposes the DebugLog gate publicly; messages appear only when the DEBUG_AIUtils build flag
     * is true.
     */
    public static void log(String msg)
    {
        DebugLog(msg);
    }

    public static String createRandomString(int length)
    {
        return createRandomString(length, null);
    }

    /**
     * A length of zero or less becomes 10, and a null or empty baseCharacters becomes the 62
     * digits and ASCII letters. Each position is drawn uniformly from baseCharacters with
     * java.util.Random, so a character listed twice in baseCharacters comes up twice as often.
     * Example: length 4 with "ab" gives strings such as "abba".
     */
    public static String createRandomString(int length, String baseCharacters)
    {
        final int RET_LENGTH_DEFAULT = 10;
        final String BASE_CHARACTERS_DEFAULT = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

        String ret = "";
        do {
            if (length <= 0) {
                length = RET_LENGTH_DEFAULT;
            }

            if (baseCharacters == null || baseCharacters.isEmpty()) {
                baseCharacters = BASE_CHARACTERS_DEFAULT;
            }

            int lengthBase = baseCharacters.length();
            Random rand = new Random();
            StringBuilder sb = new StringBuilder(lengthBase);

            for (int i = 0; i < length; i++) {
                int pos = rand.nextInt(lengthBase);
                sb.append(baseCharacters.substring(pos, pos + 1));
            }

            ret = sb.toString();
        } while (false);

        return ret;
    }

    /**
     * Checks grantResults in order and stops at the first entry that is not granted; an empty
     * grantResults counts as all granted. permissions must be at least as long as grantResults,
     * because it is indexed in parallel for the log message.
     */
    @TargetApi(Build.VERSION_CODES.M) public static boolean isAllGrantedPermissions(String[] permissions, int[] grantResults)
    {
        boolean isAllGranted = true;
        for (int i = 0; i < grantResults.length; ++i) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                DebugLog("'" + permissions[i] + "' permission was not granted");
                isAllGranted = false;
                break;
            }
        }

        if (isAllGranted) {
            DebugLog("all permissions granted");
        }

        return isAllGranted;
    }

    /**
     * Returns true only when the restrict-background status is ENABLED. A whitelisted app, an API
     * level below 24, a null context or manager, or a SecurityException all give false.
     */
    public static boolean isDataSaverEnabled(final Context context)
    {
        boolean ret = false;
        do {
            if (context == null) {
                DebugLog("context is null");
                break;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                DebugLog("data saver is not supported under Android 7.0");
                break;
            }

            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                DebugLog("connectivityManager is null");
                break;
            }

            try {
                final int status = cm.getRestrictBackgroundStatus();
                if (status == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED) {
                    DebugLog("data saver is disabled");
                    break;
                } else if (status == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED) {
                    DebugLog("data saver is enabled but whitelisted");
                    break;
                } else if (status == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                    DebugLog("data saver is enabled");
                    ret = true;
                    break;
                }
            }
            catch (SecurityException e) {
                DebugLog("SecurityException: message = " + e.getMessage());
                AILog.w(e.getMessage());
            }
        } while (false);

        return ret;
    }

    /**
     * Returns the same instance when value is a HashMap, subclasses such as LinkedHashMap
     * included, and otherwise a new empty map. Other Map types, such as TreeMap, are not
     * converted.
     */
    public static HashMap<String, Object> obj2HashMap(Object value)
    {
        return (value instanceof HashMap) ? (HashMap<String, Object>) value : new HashMap<String, Object>();
    }

    /**
     * Only a Boolean value is accepted; anything else, null included, gives defaultValue.
     */
    public static boolean objectToBoolean(Object value, boolean defaultValue)
    {
        final Boolean boxedBoolean = objectToBoxedBoolean(value, null);

        return (boxedBoolean != null) ? boxedBoolean.booleanValue() : defaultValue;
    }

    public static Boolean objectToBoxedBoolean(Object value, Boolean defaultValue)
    {
        Boolean boxedBoolean = null;

        if (value instanceof Boolean) {
            boxedBoolean = (Boolean) value;
        }

        return (boxedBoolean != null) ? boxedBoolean : defaultValue;
    }

    /**
     * Accepts an Integer as it is and parses a String with stringToBoxedInt. Long, Double and
     * other types give defaultValue, so a Long 5 yields the default rather than 5.
     */
    public static Integer objectToBoxedInt(Object value, Integer defaultValue)
    {
        Integer boxedInt = null;

        if (value instanceof Integer) {
            boxedInt = (Integer) value;
        }
        else if (value instanceof String) {
            final String strVal = (String) value;
            boxedInt = AIUtils.stringToBoxedInt(strVal, defaultValue);
        }

        // NOTE: add another type if necessary

        return (boxedInt != null) ? boxedInt : defaultValue;
    }

    public static Integer objectToBoxedInt(Object value)
    {
        return objectToBoxedInt(value, null);
    }

    /**
     * Never returns null. A null defaultValue is replaced by 0 before conversion, so unparsable or
     * unsupported input then gives 0.
     */
    public static Integer objectToNonNullBoxedInt(Object value, Integer defaultValue)
    {
        if (defaultValue == null) {
            defaultValue = 0;
        }

        final Integer boxedInt = AIUtils.objectToBoxedInt(value, defaultValue);

        return (boxedInt != null) ? boxedInt : defaultValue;
    }

    public static Integer objectToNonNullBoxedInt(Object value)
    {
        return objectToNonNullBoxedInt(value, 0);
    }

    /**
     * Follows the same rules for Long: only a Long or a parsable String converts. An Integer 5
     * gives defaultValue rather than 5L.
     */
    public static Long objectToBoxedLong(Object value, Long defaultValue)
    {
        Long boxedLong = null;

        if (value instanceof Long) {
            boxedLong = (Long) value;
        }
        else if (value instanceof String) {
            final String strVal = (String) value;
            boxedLong = AIUtils.stringToBoxedLong(strVal, defaultValue);
        }

        // NOTE: add another type if necessary

        return (boxedLong != null) ? boxedLong : defaultValue;
    }

    /**
     * Only a Double or a parsable String converts. Integer, Long and Float values give
     * defaultValue, unlike getDoubleFromMap, which widens them.
     */
    public static Double objectToBoxedDouble(Object value, Double defaultValue)
    {
        Double boxedDouble = null;

        if (value instanceof Double) {
            boxedDouble = (Double) value;
        }
        else if (value instanceof String) {
            final String strVal = (String) value;
            boxedDouble = AIUtils.stringToBoxedDouble(strVal, defaultValue);
        }

        // NOTE: add another type if necessary

        return (boxedDouble != null) ? boxedDouble : defaultValue;
    }

    /**
     * Only a String instance is returned. Other objects are not converted with toString, so
     * Integer 5 gives defaultValue rather than "5".
     */
    public static String objectToString(Object value, String defaultValue)
    {
        String strVal = null;

        if (value instanceof String) {
            strVal = (String) value;
        }

        // NOTE: add another type if necessary

        return (strVal != null) ? strVal : defaultValue;
    }

    public static String objectToString(Object value)
    {
        return objectToString(value, null);
    }

    /**
     * Never returns null. A null result from objectToString, including one caused by a null
     * defaultValue, becomes "".
     */
    public static String objectToNonNullString(Object value, String defaultValue)
    {
        final String strVal = AIUtils.objectToString(value, defaultValue);

        return (strVal != null) ? strVal : "";
    }

    public static String objectToNonNullString(Object value)
    {
        return objectToNonNullString(value, "");
    }

    /**
     * Returns the same List instance with an unchecked element type. A wrong element type surfaces
     * only when an element is read as E.
     */
    public static <E> List<E> objectToList(Object value, List<E> defaultValue)
    {
        List<E> listVal = null;

        if (value instanceof List) {
            listVal = (List<E>) value;
        }

        // NOTE: add another type if necessary

        return (listVal != null) ? listVal : defaultValue;
    }

    public static <E> List<E> objectToList(Object value)
    {
        return objectToList(value, null);
    }

    /**
     * Only ArrayList and its subclasses match. Any other List implementation gives defaultValue.
     */
    public static <E> ArrayList<E> objectToArrayList(Object value, ArrayList<E> defaultValue)
    {
        ArrayList<E> listVal = null;

        if (value instanceof ArrayList) {
            listVal = (ArrayList<E>) value;
        }

        // NOTE: add another type if necessary

        return (listVal != null) ? listVal : defaultValue;
    }

    public static <E> ArrayList<E> objectToArrayList(Object value)
    {
        return objectToArrayList(value, null);
    }

    /**
     * The result type T is set by the caller's assignment and is unchecked. A HashMap or subclass
     * is returned as it is; otherwise defaultValue is returned, which may be null.
     */
    public static <T> T objectToHashMap(Object value, HashMap defaultValue)
    {
        HashMap<T, T> hashMapVal = null;

        if (value instanceof HashMap) {
            hashMapVal = (HashMap<T, T>) value;
        }

        // NOTE: add another type if necessary

        return uncheckedCast((hashMapVal != null) ? hashMapVal : defaultValue);
    }

    public static <T> T objectToHashMap(Object value)
    {
        return objectToHashMap(value, null);
    }

    public static long objectToLong(Object value, long defaultValue)
    {
        final Long boxedLong = objectToBoxedLong(value, null);

        return (boxedLong != null) ? boxedLong.longValue() : defaultValue;
    }

    public static double objectToDouble(Object value, double defaultValue)
    {
        final Double boxedDouble = objectToBoxedDouble(value, null);

        return (boxedDouble != null) ? boxedDouble.doubleValue() : defaultValue;
    }

    /**
     * Accepts only an Integer or a parsable String. For example, "42" gives 42, while "4.2" or a
     * Long gives defaultValue.
     */
    public static int objectToInt(Object value, int defaultValue)
    {
        final Integer boxedInt = objectToBoxedInt(value, null);

        return (boxedInt != null) ? boxedInt.intValue() : defaultValue;
    }

    /**
     * Runs callable directly when already on the main looper's thread. Otherwise it posts callable
     * to the main looper and blocks until it has finished. An interrupt ends the wait early, while
     * the posted callable may still run later.
     */
    public static void performOnMainThread(AICallbacks.Callable callable)
    {
        // Checking the thread instead of always posting matters: a main-thread caller that posted
        // and waited would wait on a message that can only run after it returns.
        final boolean isMainThread = Thread.currentThread().equals(Looper.getMainLooper().getThread());
        if (isMainThread) {
            callable.call();
        } else {
            final Semaphore semaphore = new Semaphore(0);
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run()
                {
                    callable.call();
                    semaphore.release();
                }
            });
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {}
        }
    }

    /**
     * Starts a fresh HandlerThread on every call and blocks until callable has run on it; the thread
     * then quits. When no name is given, a random UUID names the thread.
     */
    public static void performSyncOnOtherThread(String threadName, AICallbacks.Callable callable)
    {
        final Semaphore semaphore = new Semaphore(0);

        final String threadName_tmp = (threadName != null) ? threadName : UUID.randomUUID().toString();

        final HandlerThread thread = new HandlerThread(threadName_tmp);
        thread.start();
        // HandlerThread.getLooper blocks until the new thread has prepared its looper, so the
        // handler is usable at once.
        final Handler handler = new Handler(thread.getLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                callable.call();
                semaphore.release();
            }
        });

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            DebugLog("InterruptedException: message = " + e.getMessage());
        }
        // quitSafely lets messages already queued finish. So after an interrupted wait, the
        // callable still runs on the thread before it exits.
        thread.quitSafely();
    }

    public static void performSyncOnOtherThread(AICallbacks.Callable callable)
    {
        performSyncOnOtherThread(null, callable);
    }

    /**
     * Stores only String and Integer values. Null and every other type are skipped without error,
     * so a Long or a Boolean never reaches the bundle.
     */
    public static void putToBundle(final Bundle bundle, final String key, final Object value)
    {
        do {
            if (value != null) {
                DebugLog("key = " + key + ", value = " + value + " (" + value.getClass().getSimpleName() + ")");
            } else {
                DebugLog("value = " + value);
                break;
            }

            if (value instanceof String) {
                bundle.putString(key, value.toString());
                break;
            }
            if (value instanceof Integer) {
                bundle.putInt(key, (int) value);
            }
        } while (false);
    }

    /**
     * Requires an Activity context, because the system delivers the result to that activity's
     * onRequestPermissionsResult along with requestCode. A null context, a non-Activity context or
     * an empty array is logged, and no request is made. Uses AndroidX when ActivityCompat loads,
     * and otherwise the support library by reflection, whose failures are only logged.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void requestPermission(final Context activityContext, final String[] permissions, final int requestCode, final String title, final String message)
    {
        DebugLog("invoke");
        DebugLog("activityContext = " + activityContext);

        do {
            if (activityContext == null) {
                AILog.d("error: activityContext is null");
                break;
            }

            DebugLog("permissions = " + Arrays.toString(permissions));
            DebugLog("requestCode = " + requestCode);
            DebugLog("title = " + title);
            DebugLog("message = " + message);

            DebugLog("permissions.length = " + permissions.length);

            if (permissions.length <= 0) {
                DebugLog("permissions is empty");
                break;
            }

            final Activity activity = cast(activityContext, Activity.class);

            DebugLog("activity = " + activity);

            if (activity == null) {
                AILog.d("error: activity is null");
                break;
            }

            final String[] deniedPermissions = permissions;

            DebugLog("deniedPermissions = " + Arrays.toString(deniedPermissions));

            if (AIUtils.exitstsClass("androidx.core.app.ActivityCompat")) {
                DebugLog("use AndroidX");
                ActivityCompat.requestPermissions(activity, deniedPermissions, requestCode);
            } else {
                DebugLog("use Support Library v4 (Legacy)");
                try {
                    final Class clazz = Class.forName("android.support.v4.app.ActivityCompat");
                    // Integer.TYPE selects the primitive int parameter, matching the
                    // requestPermissions(Activity, String[], int) signature.
                    final Method method = clazz.getMethod("requestPermissions", Activity.class, String[].class, Integer.TYPE);
                    method.invoke(null, activity, deniedPermissions, requestCode);
                } catch (Exception e) {
                    DebugLog("Exception: " + e.getClass().getName());
                    DebugLog("Exception: message = " + e.getMessage());
                }
            }
        } while (false);
    }

    /**
     * Produces the same format as getCallerMetaInfo. A direct getMetaInfo(0) call picks the same
     * frame as a direct getCallerMetaInfo call, and each unit of depth moves one frame further
     * out. The no-argument overload adds its own frame, so it reports one frame nearer its caller
     * than a direct getMetaInfo(0) would.
     */
    public static String getMetaInfo(int depth)
    {
        String fileName = "[Unknown]";
        String funcName = "[Unknown]";
        int line = 0;
        do {
            // take the frame depth + 4 levels up the stack
            depth += 4;
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            if (stackTrace.length <= depth) {
                break;
            }

            final StackTraceElement stackTraceElement = stackTrace[depth];

            final String[] splitStrs = stackTraceElement.getClassName().split("\\.");
            if (splitStrs.length > 0) {
                fileName = splitStrs[splitStrs.length - 1];
            }
            funcName = stackTraceElement.getMethodName();
            line = stackTraceElement.getLineNumber();
        } while (false);

        return fileName + "#" + funcName + ":" + ((line > 0) ? line : 0);
    }

    public static String getMetaInfo()
    {
        return AIUtils.getMetaInfo(0);
    }

    /**
     * Reads the token saved by storeFcmRegistrationToken from the "AIBeaconSDK" preferences of
     * AIBeaconApplication.applicationContext. Returns null when no token is stored or that context
     * is null.
     */
    public static String getStoredFcmRegistrationToken()
    {
        final SharedPreferences sp = getSharedPreference(AIBeaconApplication.applicationContext);
        String registrationToken = sp != null ? sp.getString("StoredFcmRegistrationToken", null) : null;
        if (registrationToken == null) {
            DebugLog("registrationToken is null");
        }

        DebugLog("registrationToken = " + registrationToken);

        return registrationToken;
    }

    /**
     * A key present with a non-String value, or with null, gives defaultValue.
     */
    public static String getStringFromMap(Map<String, ?> map, String key, String defaultValue) {
        return AIUtils.objectToString(AIUtils.getFromMap(map, key, defaultValue), defaultValue);
    }

    /**
     * Returns whole seconds since the Unix epoch, truncated; for example, 1999 ms gives 1.
     */
    public static long getUnixTime()
    {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Checks the manifest's requested permissions by exact name, not whether they are granted.
     * checkPermission reports grant state.
     */
    public static boolean hasPermission(final Context context, String permission) {
        final String[] appPermissions = getPermissions(context);
        for (String appPermission : appPermissions) {
            if (appPermission.equals(permission)) {
                return true;
            }
        }

        return false;
    }

    public static Bitmap objectToBitmap(Object object, Bitmap defaultValue)
    {
        Bitmap bitmap = null;
        if (object instanceof Bitmap) {
            bitmap = (Bitmap) object;
        }

        return (bitmap != null) ? bitmap : defaultValue;
    }

    public static Bitmap objectToBitmap(Object object)
    {
        return objectToBitmap(object, null);
    }

    /**
     * Parses with Integer.parseInt, which accepts an optional sign but no spaces or decimals. "+7"
     * gives 7, while " 7", "7.0" and the out-of-range "2147483648" give defaultValue.
     */
    public static Integer stringToBoxedInt(String value, Integer defaultValue)
    {
        Integer boxedInt = null;

        if (value != null) {
            try {
                boxedInt = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                DebugLog("NumberFormatException: message = " + e.getMessage());
            }
        }

        return (boxedInt != null) ? boxedInt : defaultValue;
    }

    public static Integer stringToBoxedInt(String value)
    {
        return stringToBoxedInt(value, null);
    }

    /**
     * Applies the same rules with Long.parseLong. For example, "2147483648" parses here, though
     * stringToBoxedInt rejects it.
     */
    public static Long stringToBoxedLong(String value, Long defaultValue)
    {
        Long boxedLong = null;

        if (value != null) {
            try {
                boxedLong = Long.parseLong(value);
            } catch (NumberFormatException e) {
                DebugLog("NumberFormatException: message = " + e.getMessage());
            }
        }

        return (boxedLong != null) ? boxedLong : defaultValue;
    }

    /**
     * Double.parseDouble ignores surrounding whitespace and accepts forms such as "1e3", "NaN" and
     * "Infinity", so " 2.5 " gives 2.5.
     */
    public static Double stringToBoxedDouble(String value, Double defaultValue)
    {
        Double boxedDouble = null;

        if (value != null) {
            try {
                boxedDouble = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                DebugLog("NumberFormatException: message = " + e.getMessage());
            }
        }

        return (boxedDouble != null) ? boxedDouble : defaultValue;
    }

    /**
     * Returns defaultValue when value is null or not a valid int. For example, "12" gives 12,
     * while "" gives defaultValue.
     */
    public static int stringToInt(String value, int defaultValue)
    {
        final Integer boxedInt = stringToBoxedInt(value, null);

        return (boxedInt != null) ? boxedInt.intValue() : defaultValue;
    }

    public static double stringToDouble(String value, double defaultValue)
    {
        final Double boxedDouble = stringToBoxedDouble(value, null);

        return (boxedDouble != null) ? boxedDouble.doubleValue() : defaultValue;
    }

    public static long stringToLong(String value, long defaultValue)
    {
        final Long boxedLong = stringToBoxedLong(value, null);

        return (boxedLong != null) ? boxedLong.longValue() : defaultValue;
    }

    /**
     * Null and "" are empty in either mode. With isTrim, whitespace-only text such as " \t" is
     * also empty, because trim removes leading and trailing characters up to U+0020. The
     * one-argument overload always trims.
     */
    public static boolean isEmpty(String string, boolean isTrim)
    {
        do {
            if (string == null) {
                break;
            }

            if (string.isEmpty()) {
                break;
            }

            if (isTrim) {
                string = string.trim();
            }
            if (string.isEmpty()) {
                break;
            }

            return false;
        } while (false);

        return true;
    }

    public static boolean isEmpty(String string)
    {
        return isEmpty(string, true);
    }

    /**
     * Reports whether the app's notifications are enabled, using NotificationManagerCompat from
     * AndroidX when ActivityCompat loads and the legacy class by reflection otherwise. A null
     * application context or any reflection failure returns true, so "unknown" reads as enabled.
     */
    public static boolean getPushNotificationEnabled()
    {
        final Context context = AIBeaconApplication.applicationContext;
        if (context == null) {
            AILog.d("error: ApplicationContext is null");
            return true;
        }

        if (exitstsClass("androidx.core.app.ActivityCompat")) {
            DebugLog("use AndroidX");
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        } else {
            DebugLog("use Support Library v4 (Legacy)");
            try {
                final Class notificationManagerCompatClazz = Class.forName("android.support.v4.app.NotificationManagerCompat");
                final Method from = notificationManagerCompatClazz.getMethod("from", Context.class);
                final Object notificationManagerCompat = from.invoke(null, context);
                final Method areNotificationsEnabled = notificationManagerCompatClazz.getMethod("areNotificationsEnabled");
                areNotificationsEnabled.setAccessible(true);
                return (boolean) areNotificationsEnabled.invoke(notificationManagerCompat);
            } catch (Exception e) {
                DebugLog("Exception: " + e.getClass().getName());
                DebugLog("Exception: message = " + e.getMessage());
            }
        }

        return true;
    }

    /**
     * Opens the private "AIBeaconSDK" preferences file, which getAndroidUuid and the FCM token
     * helpers also read. Returns null only when context is null.
     */
    public static SharedPreferences getSharedPreference(Context context)
    {
        SharedPreferences sp = null;
        do {
            if (context == null) {
                DebugLog("context is null");
                break;
            }

            sp = context.getSharedPreferences("AIBeaconSDK", Context.MODE_PRIVATE);
        } while (false);

        return sp;
    }

    /**
     * Returns the manifest-declared permissions, or an empty array when context is null, the
     * package lookup fails or the app declares none.
     */
    public static String[] getPermissions(final Context context)
    {
        String[] permissions = new String[0];
        do {
            if (context == null) {
                break;
            }

            final PackageManager pm = context.getPackageManager();

            try {
                final PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                if (packageInfo == null) {
                    break;
                }
                if (packageInfo.requestedPermissions != null) {
                    permissions = packageInfo.requestedPermissions;
                }
            } catch (PackageManager.NameNotFoundException e) {
                break;
            }
        } while (false);

        return permissions;
    }

    /**
     * Saves the token under "StoredFcmRegistrationToken" with commit, which writes synchronously
     * before returning. A null token or a null application context leaves any earlier token in
     * place.
     */
    public static void storeFcmRegistrationToken(String registrationToken)
    {
        DebugLog("registrationToken = " + registrationToken);

        do {
            if (registrationToken == null) {
                break;
            }
            final SharedPreferences sp = getSharedPreference(AIBeaconApplication.applicationContext);
            if (sp == null) {
                break;
            }
            sp.edit().putString("StoredFcmRegistrationToken", registrationToken).commit();
        } while (false);
    }

    /**
     * Inflates gzipByteArray in 16 KiB chunks and returns everything decoded. Input without a
     * valid gzip header fails in the constructor and yields an empty array. Data that breaks
     * mid-stream returns what was decoded before the error.
     */
    public static byte[] uncompressGzip(byte[] gzipByteArray)
    {
        final ByteArrayInputStream bIn = new ByteArrayInputStream(gzipByteArray);
        final ByteArrayOutputStream bOut = new ByteArrayOutputStream(16384);
        GZIPInputStream gzIn = null;
        do {
            final int bufSize = 16384;
            final byte[] buffer = new byte[bufSize];
            int len = -1;
            try {
                gzIn = new GZIPInputStream(bIn);
                while ((len = gzIn.read(buffer)) > 0) {
                    bOut.write(buffer, 0, len);
                }
            } catch (IOException e) {
                AILog.e("IOException: message = " +  e.getMessage());
                e.printStackTrace();
            } finally {
                if (gzIn != null) {
                    try {
                        gzIn.close();
                    } catch (IOException e) {
                        AILog.e("IOException: message = " +  e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        } while (false);

        return bOut.toByteArray();
    }

    /**
     * Holds the outcome of execShellCommand. The defaults, exit status 1 and empty output, are
     * what a failed start or an interrupted wait returns. The fields are package-private, so only
     * code in this package can read them.
     */
    public static class CommandResult
    {
        int exitStatus = 1;
        String stdout = "";
        String stderr = "";

        public CommandResult() {}

        /**
         * Sets all three fields as given; null strings are stored as they are.
         */
        public CommandResult(int exitStatus, String stdout, String stderr)
        {
            this.exitStatus = exitStatus;
            this.stdout = stdout;
            this.stderr = stderr;
        }
    }
}
