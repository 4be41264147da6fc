/*
 * Decides which Android runtime permissions the beacon SDK needs for a request code, checks
 * whether they are held, asks an Activity for the missing ones, and judges the grant results that
 * come back. get builds the list: code 1 is fine location only, and code 0 is a location set that
 * grows with the API level, adding BLUETOOTH_SCAN from API 31 and POST_NOTIFICATIONS from API 33
 * when push is enabled and the app targets API 33 or later. checkRequiredPermissions and
 * requestPermission both start from get, and conclusion interprets the results of the request that
 * requestPermission starts, under the same request code. From API 29, code 0 accepts either
 * location permission instead of requiring every listed one.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class AIBeaconPermissions {

    /**
     * Returns true only when the permissions the request code needs are held now; codes other than
     * 0 and 1 are not checked and give true.
     */
    public static boolean checkRequiredPermissions(Context activityContext, int requestCode) {
        AILog.d("requestCode = " + requestCode);

        boolean result = true;
        switch (requestCode) {
            // Code 1 requires every entry get returns, which is just ACCESS_FINE_LOCATION.
            case 1: {
                result = AIUtils.checkPermissions(activityContext, get(requestCode));
                break;
            }
            case 0: {
                // The do-while(false) runs exactly once and nothing inside breaks out, so it acts
                // as a plain block.
                do {
                    int sdkInt = Build.VERSION.SDK_INT;
                    // From API 29 either location permission is enough, and the background
                    // location that get adds on API 29 is not required; for example, coarse
                    // granted and fine denied on API 30 leaves result true.
                    if (sdkInt >= Build.VERSION_CODES.Q) {
                        boolean hasCoarseLocationPermission = AIUtils.checkPermission(activityContext, android.Manifest.permission.ACCESS_COARSE_LOCATION);
                        boolean hasFineLocationPermission = AIUtils.checkPermission(activityContext, android.Manifest.permission.ACCESS_FINE_LOCATION);
                        if ((hasCoarseLocationPermission == false) && (hasFineLocationPermission == false)) {
                            AILog.w("[DEBUG] 'ACCESS_COARSE_LOCATION' and 'ACCESS_FINE_LOCATION' required permissions not granted.", -1);
                            result = false;
                        }
                    } else {
                        // Below API 29, every permission of the scan set must be granted.
                        result = AIUtils.checkPermissions(activityContext, get(requestCode));
                    }
                    // From API 31 Bluetooth scanning is needed as well; this check can only turn
                    // result false, never back to true.
                    if (sdkInt >= Build.VERSION_CODES.S) {
                        boolean hasPermission = AIUtils.checkPermission(activityContext, android.Manifest.permission.BLUETOOTH_SCAN);
                        if (hasPermission == false) {
                            AILog.w("[DEBUG] 'BLUETOOTH_SCAN' required permissions not granted.", -1);
                            result = false;
                        }
                    }
                } while (false);
                break;
            }
        }

        AILog.d("result = " + result);
        return result;
    }

    /**
     * Judges an onRequestPermissionsResult callback; permissions and grantResults are parallel
     * arrays read by the same index, and unknown request codes give false.
     */
    public static boolean conclusion(int requestCode, String[] permissions, int[] grantResults) {
        AILog.d("requestCode = " + requestCode);

        boolean result = false;
        switch (requestCode) {
            case 1: {
                // Code 1 succeeds only if AIUtils finds every returned entry granted.
                result = AIUtils.isAllGrantedPermissions(permissions, grantResults);
                break;
            }
            case 0: {
                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt >= Build.VERSION_CODES.Q) {
                    // Splits the callback into what was asked and what was granted; the loop
                    // indexes permissions by grantResults positions, so both arrays must have the
                    // same length.
                    ArrayList<String> requestedPermissions = new ArrayList<>(Arrays.asList(permissions));
                    ArrayList<String> grantedPermissions = new ArrayList<>();
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            grantedPermissions.add(permissions[i]);
                        }
                    }

                    // Set true by any failed required check below and never reset; the result is
                    // its negation.
                    boolean allDenied = false;

                    boolean hasCoarseLocationPermission = requestedPermissions.contains(android.Manifest.permission.ACCESS_COARSE_LOCATION);
                    boolean hasFineLocationPermission = requestedPermissions.contains(android.Manifest.permission.ACCESS_FINE_LOCATION);
                    boolean hasBluetoothScanPermission = requestedPermissions.contains(android.Manifest.permission.BLUETOOTH_SCAN);
                    // A request that contained none of the three permissions counts as failure,
                    // for example when requestPermission's rationale filter removed them all.
                    if ((hasCoarseLocationPermission == false)
                            && (hasFineLocationPermission == false)
                            && (hasBluetoothScanPermission == false)) {
                        if(AIBeaconManager.sharedInstance().isDebugEnabled)
                            AILog.w("[DEBUG] No required permissions requested.", -1);
                        allDenied = true;
                    }

                    boolean hasCoarseLocationPermissionGranted = grantedPermissions.contains(android.Manifest.permission.ACCESS_COARSE_LOCATION);
                    boolean hasFineLocationPermissionGranted = grantedPermissions.contains(android.Manifest.permission.ACCESS_FINE_LOCATION);
                    // Location is judged only when both were requested, and a grant of either one
                    // passes; if just one of them was requested, nothing is checked here.
                    if (hasCoarseLocationPermission && hasFineLocationPermission) {
                        if ((hasCoarseLocationPermissionGranted == false) && (hasFineLocationPermissionGranted == false)) {
                            if(AIBeaconManager.sharedInstance().isDebugEnabled)
                                AILog.w("[DEBUG] 'ACCESS_COARSE_LOCATION' and 'ACCESS_FINE_LOCATION' permission was not granted. (required)", -1);
                            allDenied = true;
                        }
                    }

                    // A denied background location is only logged and never fails the outcome.
                    boolean hasPermission = requestedPermissions.contains(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    if (hasPermission) {
                        boolean hasPermissionGranted = grantedPermissions.contains(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                        if (hasPermissionGranted == false) {
                            if(AIBeaconManager.sharedInstance().isDebugEnabled)
                                AILog.w("[DEBUG] 'ACCESS_BACKGROUND_LOCATION' permission was not granted.permission was not granted. (optional)", -1);
                        }
                    }

                    // A denied BLUETOOTH_SCAN fails the outcome, but only when it was part of this
                    // request.
                    if (sdkInt >= Build.VERSION_CODES.S) {
                        hasPermission = requestedPermissions.contains(android.Manifest.permission.BLUETOOTH_SCAN);
                        if (hasPermission) {
                            boolean hasPermissionGranted = grantedPermissions.contains(android.Manifest.permission.BLUETOOTH_SCAN);
                            if (hasPermissionGranted == false) {
                                if(AIBeaconManager.sharedInstance().isDebugEnabled)
                                    AILog.w("[DEBUG] 'BLUETOOTH_SCAN' permission was not granted. permission was not granted. (required)", -1);
                                allDenied = true;
                            }
                        }
                    }

                    // A denied POST_NOTIFICATIONS is only logged.
                    if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                        hasPermission = requestedPermissions.contains(android.Manifest.permission.POST_NOTIFICATIONS);
                        if (hasPermission) {
                            boolean hasPermissionGranted = grantedPermissions.contains(android.Manifest.permission.POST_NOTIFICATIONS);
                            if (hasPermissionGranted == false) {
                                if(AIBeaconManager.sharedInstance().isDebugEnabled)
                                    AILog.w("[DEBUG] 'POST_NOTIFICATIONS' permission was not granted. (optional)", -1);
                            }
                        }
                    }
                    // Example on API 31: requested coarse, fine and scan, granted coarse and scan;
                    // no required check fails, so the result is true.
                    result = allDenied == false;
                } else {
                    // Below API 29 every returned entry must be granted.
                    result = AIUtils.isAllGrantedPermissions(permissions, grantResults);
                }
                break;
            }
        }

        AILog.d("result = " + result);
        return result;
    }

    /**
     * Builds a fresh array on each call; request codes other than 0 and 1 give an empty array.
     */
    public static String[] get(int requestCode) {
        AILog.d("requestCode = " + requestCode);

        String[] result = {};
        switch (requestCode) {
            case 1: {
                result = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION};
                break;
            }
            case 0: {
                int sdkInt = Build.VERSION.SDK_INT;
                // Only on exactly API 29 is background location asked for in the same request as
                // foreground location; API 30 and later take the else branch.
                if (sdkInt == Build.VERSION_CODES.Q) {
                    result = new String[]{
                            android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION};
                } else {
                    result = new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION};
                    
                    // The array is copied into a list so a permission can be appended. On API 33
                    // with push enabled and a target of 33 or higher, the final list is coarse,
                    // fine, scan, notifications.
                    if (sdkInt >= Build.VERSION_CODES.S) {

                        ArrayList<String> list31 = new ArrayList<String>(Arrays.asList(result));
                        list31.add(android.Manifest.permission.BLUETOOTH_SCAN);
                        result = list31.toArray(new String[list31.size()]);
                    }

                    if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                        // Without a context from the manager, POST_NOTIFICATIONS is left out.
                        Context context = AIBeaconManager.getContext();
                        if (context != null) {
                            ApplicationInfo applicationInfo = null;
                            try {
                                // The ApplicationInfoFlags overload exists from API 33, which the
                                // enclosing check ensures.
                                applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.ApplicationInfoFlags.of(0));
                                boolean isPushNotificationEnable = AIBeaconManager.sharedInstance().isPushNotificationEnabled;
                                if ((applicationInfo.targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) && isPushNotificationEnable) {

                                    ArrayList<String> list33 = new ArrayList<String>(Arrays.asList(result));
                                    list33.add(android.Manifest.permission.POST_NOTIFICATIONS);
                                    result = list33.toArray(new String[list33.size()]);
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                AILog.d("NameNotFoundException: message = " + e.getMessage());
                                // no process
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns true only when nothing is left to request; false means the context was null or a
     * request was started, whose answer arrives later and is judged by conclusion with the same
     * request code.
     */
    public static boolean requestPermission(Context activityContext, int requestCode) {
        AILog.d("requestCode = " + requestCode);

        if (activityContext == null) {
            AILog.d("activityContext is null");
            return false;
        }

        boolean result = false;

        String[] permissions = get(requestCode);
        AILog.d("permissions = " + String.join(",", permissions));

        Activity activity = null;
        // A context that is not an Activity throws ClassCastException here; it is caught, activity
        // stays null and the rationale filter is skipped.
        try {
            activity = (Activity) activityContext;
        } catch (Exception e) {
            AILog.d(e.getClass().getName() + ": message = " + e.getMessage());
        }
        if (activity != null) {
            // Permissions for which the platform wants a rationale shown are dropped and not
            // requested here; such a permission is then neither asked for nor counted, so the
            // method can return true while it is still denied.
            List<String> filteredPermissionsList = new ArrayList<>();
            for (String permission : permissions) {
                boolean shouldShow = activity.shouldShowRequestPermissionRationale(permission);
                if (shouldShow == false) {
                    filteredPermissionsList.add(permission);
                }
            }
            permissions = filteredPermissionsList.toArray(new String[filteredPermissionsList.size()]);
        }
        AILog.d("filteredPermissions = " + String.join(",", permissions));

        // Of the remaining permissions, only those not yet held are requested.
        String[] notGrantedPermissions = AIUtils.getNotGrantedPermissions(activityContext, permissions);
        AILog.d("notGrantedPermissions = " + String.join(",", notGrantedPermissions));
        if (notGrantedPermissions.length > 0) {
            // The request is asynchronous, so false is returned now.
            AIUtils.requestPermission(activityContext, notGrantedPermissions, requestCode, null, null);
            result = false;
        } else {
            AILog.d("all requested permissions granted");
            result = true;
        }

        return result;
    }
}
