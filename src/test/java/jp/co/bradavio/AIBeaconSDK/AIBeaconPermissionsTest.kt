/*
 * Tests AIBeaconPermissions: which permissions a request code stands for at a given API level,
 * whether they are granted, how a permission dialog's result is judged by conclusion, and
 * requestPermission, which asks only for what is missing. Build.VERSION.SDK_INT is rewritten by
 * reflection to act as API 28 or 29. SDK_INT and the manager's push-notification flag belong to
 * the whole process, so tearDown restores both, or later tests would inherit them. setUp points
 * AIBeaconApplication at the Robolectric application before every test.
 */
package jp.co.bradavio.AIBeaconSDK

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_SCAN
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Build
import jp.co.bradavio.AIBeaconSDK.AIBeaconPermissions.checkRequiredPermissions
import jp.co.bradavio.AIBeaconSDK.AIBeaconPermissions.conclusion
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AIBeaconPermissionsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Read when the instance is built, before any test changes it, so tearDown can put the real
     * level back.
     */
    private val sdk = Build.VERSION.SDK_INT

    @Before
    fun setUp() {
        AIBeaconApplication.applicationContext = app
    }

    @After
    fun tearDown() {
        setSdk(sdk)
        AIBeaconManager.sharedInstance().isPushNotificationEnabled = false
    }

    /**
     * SDK_INT is a static final field. ReflectionHelpers writes it anyway, so code that branches
     * on the API level takes the branch for the given level.
     */
    private fun setSdk(level: Int) = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)

    @Test
    fun requestAsksOnlyForTheMissingPermissions() {
        // requestPermission asks through an activity. Robolectric's shadow records the request
        // instead of showing a dialog, so the test can read what was asked for.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        // With only coarse location granted, the call returns false and asks just for fine
        // location and bluetooth scan, leaving out the one already held.
        assertFalse(AIBeaconPermissions.requestPermission(activity, 0))
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(0, request.requestCode)
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION, BLUETOOTH_SCAN), request.requestedPermissions)

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, BLUETOOTH_SCAN)
        // Once everything is granted, the call returns true; with a null activity it returns
        // false.
        assertTrue(AIBeaconPermissions.requestPermission(activity, 0))
        assertFalse(AIBeaconPermissions.requestPermission(null, 0))
    }

    @Test
    fun permissionSetFollowsTheRequestCodeAndApiLevel() {
        // Code 1 stands for fine location alone, and an unknown code such as 9 gives an empty set.
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION), AIBeaconPermissions.get(1))
        assertArrayEquals(arrayOf<String>(), AIBeaconPermissions.get(9))
        val scanSet = arrayOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, BLUETOOTH_SCAN)
        assertArrayEquals(scanSet, AIBeaconPermissions.get(0))
        AIBeaconManager.sharedInstance().isPushNotificationEnabled = true
        // Turning push notifications on appends POST_NOTIFICATIONS to the end of the code 0 set.
        assertArrayEquals(scanSet + POST_NOTIFICATIONS, AIBeaconPermissions.get(0))
        setSdk(29)
        // At API 29, code 0 asks for background location instead of bluetooth scan and no longer
        // adds notifications, even though the push flag is still on.
        assertArrayEquals(arrayOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION), AIBeaconPermissions.get(0))
    }

    @Test
    fun scanNeedsEitherLocationAndBluetoothScan() {
        // For code 0, no grants gives false, coarse alone gives false, and coarse plus scan gives
        // true, so either location permission is enough at this level. Code 1 stays false because
        // fine location is missing, and code 9 is true because its set is empty.
        assertFalse(checkRequiredPermissions(app, 0))
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        assertFalse(checkRequiredPermissions(app, 0))
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN)
        assertTrue(checkRequiredPermissions(app, 0))
        assertFalse(checkRequiredPermissions(app, 1))
        assertTrue(checkRequiredPermissions(app, 9))
        // Below API 29 the whole scan set counts, and fine location is still missing.
        setSdk(28)
        assertFalse(checkRequiredPermissions(app, 0))
    }

    @Test
    fun conclusionNeedsLocationAndScanButNotTheOptionalOnes() {
        val all = arrayOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION, BLUETOOTH_SCAN, POST_NOTIFICATIONS)
        // Builds grant results in the same order as all, marking as granted only the names passed
        // in.
        fun conclude(vararg granted: String) =
            conclusion(0, all, all.map { if (it in granted) PERMISSION_GRANTED else PERMISSION_DENIED }.toIntArray())
        // Fine location and bluetooth scan are enough; background location and notifications are
        // optional.
        assertTrue(conclude(ACCESS_FINE_LOCATION, BLUETOOTH_SCAN))
        assertFalse(conclude(BLUETOOTH_SCAN))
        assertFalse(conclude(ACCESS_COARSE_LOCATION))
        // A result that grants only background location does not satisfy code 0.
        assertFalse(conclusion(0, arrayOf(ACCESS_BACKGROUND_LOCATION), intArrayOf(PERMISSION_GRANTED)))
        // Code 1 with its single permission denied gives false.
        assertFalse(conclusion(1, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PERMISSION_DENIED)))
        // Below API 29 every requested permission counts.
        setSdk(28)
        // Background location and notifications are denied here, so even location plus scan is not
        // enough.
        assertFalse(conclude(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, BLUETOOTH_SCAN))
    }
}
