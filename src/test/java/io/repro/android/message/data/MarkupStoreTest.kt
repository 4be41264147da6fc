/*
 * Drives the shared MarkupStore against a local HTTP server whose answer for each path is a
 * status, a body and a delay; the server records every path requested and its query. The tests
 * cover urgent fetches with their cache, timeout and silverEgg recommendations. They also cover
 * the queue of delayed precaching tries, how it is skipped, cancelled and ordered, and cache
 * shrinking. The store is a singleton, so each test turns refetch off at the start and clears all
 * tasks at the end.
 */
package io.repro.android.message.data

import com.sun.net.httpserver.HttpServer
import io.repro.android.message.model.InAppMessage
import io.repro.android.message.model.InAppMessage.Kind
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class MarkupStoreTest {
    private val store = MarkupStore.getInstance()
    private val answers = ConcurrentHashMap<String, Triple<Int, String, Long>>()
    private val requests = ConcurrentLinkedQueue<String>()
    private val queries = ConcurrentHashMap<String, String>()
    /**
     * Port 0 lets the system pick a free port; url() reads it back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Before
    fun start() {
        // A pool thread serves each exchange, so a delayed answer does not hold up other requests.
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests.add(path)
            exchange.requestURI.rawQuery?.let { queries[path] = it }
            // A path with no answer gets 404 with an empty body.
            val (status, body, delay) = answers[path] ?: Triple(404, "", 0L)
            Thread.sleep(delay)
            val bytes = body.toByteArray()
            // -1 tells HttpServer there is no body; a non-empty body is sent with its exact
            // length.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        store.setInAppMessageRefetchable(false)
    }

    @After
    fun stop() {
        store.clearAllTasks()
        server.stop(0)
    }

    private fun answer(path: String, body: String, status: Int = 200, delay: Long = 0) {
        answers[path] = Triple(status, body, delay)
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun hits(path: String) = requests.count { it == path }

    /**
     * Each message's markup URL is the path /id on this server; silverEgg, when given, becomes the
     * recommendations URL.
     */
    private fun message(id: String, at: String = T1, kind: Kind = Kind.HTML, silverEgg: String? = null) =
        InAppMessage(id, kind, at, url("/$id"), silverEgg?.let { url(it) })

    /**
     * Polls every 20 ms and fails after 5 seconds.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun fetchMarkupUrgentCachesAndFetchesAgainForNewerMessage() {
        answer("/u1", "<p>one</p>")
        val first = store.fetchMarkupUrgent(message("u1"))
        assertEquals("<p>one</p>", first.replacedMarkupForSilverEgg)
        assertSame(first, store.fetchMarkupUrgent(message("u1")))
        // An older time, T0, is served from the cache just as the same time T1 is; only one
        // request reached the server.
        assertSame(first, store.fetchMarkupUrgent(message("u1", at = T0)))
        assertEquals(1, hits("/u1"))

        answer("/u1", "<p>two</p>")
        // A newer time, T2, fetches again and replaces the cached markup.
        assertEquals("<p>two</p>", store.fetchMarkupUrgent(message("u1", at = T2)).replacedMarkupForSilverEgg)
        assertEquals(2, hits("/u1"))
    }

    @Test
    fun failedTimedOutOrUncachedFetches() {
        answer("/u2", "", status = 500)
        assertNull(store.fetchMarkupUrgent(message("u2")))
        // A failed fetch leaves nothing cached.
        assertNull(store.getCachedMarkup(message("u2")))

        answer("/u3", "<p>late</p>", delay = 1500)
        // A 1.5 s delay makes the urgent fetch give up and return null.
        assertNull(store.fetchMarkupUrgent(message("u3")))
        // Drops the still-running late fetch so its answer does not carry into the rest of the
        // test.
        store.clearAllTasks()

        // Without the cache, the markup is fetched each time and not kept.
        answer("/u4", "<p>four</p>")
        assertNotNull(store.fetchMarkupUrgent(message("u4"), null, null, false))
        assertNotNull(store.fetchMarkupUrgent(message("u4"), null, null, false))
        assertEquals(2, hits("/u4"))
        assertNull(store.getCachedMarkup(message("u4")))
    }

    @Test
    fun silverEggRecommendationsAreSplicedIntoTheMarkup() {
        answer("/s1", "<script>function getSilverEggRecommendations() { return null; };</script>")
        answer("/rec", """{"items":[{"id":"p1"}]}""")
        // The second and third arguments go out as the query parameters cookie and prod; the space
        // in c 1 is sent as +.
        val html = store.fetchMarkupUrgent(message("s1", silverEgg = "/rec"), "c 1", "p1", true)
        // The recommendations JSON takes the place of null in the markup's
        // getSilverEggRecommendations function.
        assertEquals(
            """<script>function getSilverEggRecommendations() { return {"items":[{"id":"p1"}]}; };</script>""",
            html.replacedMarkupForSilverEgg
        )
        assertEquals("cookie=c+1&prod=p1", queries["/rec"])
    }

    @Test
    fun silverEggMessageWithoutValidRecommendationsIsNull() {
        answer("/s2", "<p>markup</p>")
        // An array, an empty items list and a server error each make the whole fetch null.
        for ((status, body) in listOf(200 to "[1]", 200 to """{"items":[]}""", 500 to "")) {
            answer("/rec", body, status)
            assertNull(body, store.fetchMarkupUrgent(message("s2", silverEgg = "/rec"), null, null, false))
        }
        // Recommendations are fetched anew on every call, one request each time.
        assertEquals(3, hits("/rec"))
    }

    @Test
    fun fetchMarkupDelayedCachesTheFirstSuccessfulTry() {
        answer("/d1", "<p>d1</p>")
        store.fetchMarkupDelayed(message("d1"))
        waitFor { store.getCachedMarkup(message("d1")) != null }
        // Waits past the cache fill to show that no further try follows the first success.
        Thread.sleep(200)
        assertEquals(1, hits("/d1"))
    }

    @Test
    fun fetchMarkupDelayedTriesFourTimesOrOnceAndSkipsOtherMessages() {
        answer("/d2", "", status = 500)
        answer("/d3", "", status = 500)
        answer("/d4", "<p>d4</p>")
        store.putCacheData("d5", MarkupStore.HtmlMessage("d5", T1, null, "<p>d5</p>"))
        // d2 is queued while refetch is off and d3 after refetch is turned on; the counts below
        // show four tries for d2 and one for d3.
        store.fetchMarkupDelayed(message("d2"))
        store.setInAppMessageRefetchable(true)
        store.fetchMarkupDelayed(message("d3"))
        // NATIVE messages, silverEgg messages and messages already cached are not fetched at all.
        store.fetchMarkupDelayed(message("n1", kind = Kind.NATIVE))
        store.fetchMarkupDelayed(message("s3", silverEgg = "/rec"))
        store.fetchMarkupDelayed(message("d5"))
        // The queue runs in order, so the skipped messages would have been fetched before d4.
        store.fetchMarkupDelayed(message("d4"))
        waitFor { store.getCachedMarkup(message("d4")) != null }
        assertEquals(listOf(4, 1, 0, 0, 0), listOf("/d2", "/d3", "/n1", "/s3", "/d5").map { hits(it) })
    }

    @Test
    fun cancelPrecachingTasksAndClearAllTasksStopTheTries() {
        answer("/c1", "<p>c1</p>", delay = 800)
        answer("/c2", "<p>c2</p>", delay = 800)
        store.fetchMarkupDelayed(message("c1"))
        waitFor { hits("/c1") == 1 }
        // Cancels the running c1 try; c2 is queued afterwards and is removed by clearAllTasks
        // while in flight.
        store.cancelPrecachingTasks()
        store.fetchMarkupDelayed(message("c2"))
        waitFor { hits("/c2") == 1 }
        store.clearAllTasks()
        // A try that was left running or queued would have cached its markup by now.
        Thread.sleep(1200)
        assertNull(store.getCachedMarkup(message("c1")))
        assertNull(store.getCachedMarkup(message("c2")))
    }

    @Test
    fun urgentFetchRunsBeforeQueuedPrecaching() {
        answer("/p1", "<p>p1</p>", delay = 300)
        answer("/p2", "", status = 500)
        answer("/p3", "<p>p3</p>")
        store.setInAppMessageRefetchable(true)
        store.fetchMarkupDelayed(message("p1"))
        waitFor { hits("/p1") == 1 }
        store.fetchMarkupDelayed(message("p2"))
        // p1 is in flight and p2 is queued behind it; the urgent p3 is requested before p2 runs.
        assertNotNull(store.fetchMarkupUrgent(message("p3")))
        waitFor { hits("/p2") == 1 }
        assertEquals(listOf("/p1", "/p3", "/p2"), requests.toList())
    }

    @Test
    fun removeMarkupFetchTasksRemovesOnlyThatMessagesTries() {
        answer("/r1", "<p>r1</p>", delay = 300)
        answer("/r3", "<p>r3</p>")
        store.setInAppMessageRefetchable(true)
        store.fetchMarkupDelayed(message("r1"))
        waitFor { hits("/r1") == 1 }
        store.setInAppMessageRefetchable(false)
        store.fetchMarkupDelayed(message("r2"))
        store.fetchMarkupDelayed(message("r3"))
        // Removing r2's tasks leaves r3 queued, and r2 is never requested.
        store.removeMarkupFetchTasks(message("r2"), MarkupFetchTask(message("r2"), TaskExecutor.Priority.LOWEST, 0))
        waitFor { store.getCachedMarkup(message("r3")) != null }
        assertNotNull(store.getCachedMarkup(message("r1")))
        assertEquals(listOf("/r1", "/r3"), requests.toList())
    }

    @Test
    fun shrinkCacheDropsMessagesNotListedOrOlder() {
        for (id in listOf("k1", "k2", "k3", "k4")) {
            assertNull(store.putCacheData(id, MarkupStore.HtmlMessage(id, T1, null, "<p>$id</p>")))
        }
        // k1 is listed with its cached time and stays. k2 is listed with a newer time, k3 is not
        // listed and k4 has an empty time, and all three are dropped.
        store.shrinkCache(listOf(message("k1"), message("k2", at = T2), message("k4", at = "")))
        assertNotNull(store.getCachedMarkup(message("k1")))
        // The same id as NATIVE reads nothing, though markup is cached for it.
        assertNull(store.getCachedMarkup(message("k1", kind = Kind.NATIVE)))
        for (id in listOf("k2", "k3", "k4")) assertNull(id, store.getCachedMarkup(message(id)))
    }

    private companion object {
        /**
         * The times are in increasing order: T0 before T1 before T2.
         */
        const val T0 = "2024-01-01T00:00:00.000Z"
        const val T1 = "2024-02-01T00:00:00.000Z"
        const val T2 = "2024-03-01T00:00:00.000Z"
    }
}
