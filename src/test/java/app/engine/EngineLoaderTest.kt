/*
 * Checks that EngineLoader.getInstance hands out one shared loader with its default parts and a
 * worker pool that names its threads.
 */
package app.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

class EngineLoaderTest {

    @Test
    fun getInstanceBuildsOneLoaderWithDefaults() {
        EngineLoader.initialized = false
        val loader = EngineLoader.getInstance()
        assertTrue(EngineLoader.initialized)
        // Resetting the flag does not rebuild the loader: the same instance comes back and the
        // flag is set again.
        EngineLoader.initialized = false
        assertSame(loader, EngineLoader.getInstance())
        assertTrue(EngineLoader.initialized)

        assertNotNull(loader.flutterJniFactory)
        assertNotNull(loader.settings.flutterJNI)
        assertSame(loader.executor, loader.settings.executor)
        assertNull(loader.config)

        // Two tasks that wait for each other run on two new worker threads.
        val both = CountDownLatch(2)
        // Each task waits until both have counted down, so one thread cannot run both; two
        // distinct names prove that two threads ran.
        val task = Callable {
            both.countDown()
            both.await()
            Thread.currentThread().name
        }
        val names = listOf(loader.executor.submit(task), loader.executor.submit(task)).map { it.get() }
        assertEquals(setOf("flutter-worker-0", "flutter-worker-1"), names.toSet())
    }
}
