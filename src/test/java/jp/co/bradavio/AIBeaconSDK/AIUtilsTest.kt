/*
 * Tests AIUtils helpers. execShellCommand must return stdout, stderr and the exit status even when
 * stderr is large. performSyncOnOtherThread must run its block and then let its named thread end.
 * The conversion and permission helpers must fall back to their defaults.
 */
package jp.co.bradavio.AIBeaconSDK

import android.content.ContextWrapper
import android.content.pm.PackageInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AIUtilsTest {
    @Test
    fun commandWithLongErrorOutputEnds() {
        // Run on another thread with a 60-second limit, so a hang fails the test instead of
        // blocking the whole run. The 300000 bytes of stderr are more than a pipe buffer holds, so
        // the command can only finish if both streams are drained.
        val run = Executors.newSingleThreadExecutor().submit<AIUtils.CommandResult> {
            AIUtils.execShellCommand("sh", "-c", "head -c 300000 /dev/zero | tr '\\0' e >&2; echo out")
        }
        val result = run.get(60, TimeUnit.SECONDS)
        // The trailing newline from echo is gone from stdout.
        assertEquals("out", result.stdout)
        assertEquals(300000, result.stderr.length)
        assertEquals(0, result.exitStatus)
    }

    @Test
    fun syncThreadQuitsAfterItsWork() {
        var ran = false
        AIUtils.performSyncOnOtherThread("ai-sync") { ran = true }
        // Joins every thread with that name, so the assertions below see it after it has finished.
        Thread.getAllStackTraces().keys.filter { it.name == "ai-sync" }.forEach { it.join(10_000) }
        assertEquals(true, ran)
        assertFalse(Thread.getAllStackTraces().keys.any { it.name == "ai-sync" })
    }

    @Test
    fun helpersKeepTheirDefaults() {
        // A non-numeric value gives back the default, 7.
        assertEquals(7, AIUtils.objectToNonNullBoxedInt("x", 7))
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "no.permissions" })
        // A context whose package is installed with no requested permissions, so INTERNET is
        // reported as not held.
        val bare = object : ContextWrapper(app) { override fun getPackageName() = "no.permissions" }
        assertFalse(AIUtils.hasPermission(bare, "android.permission.INTERNET"))
    }
}
