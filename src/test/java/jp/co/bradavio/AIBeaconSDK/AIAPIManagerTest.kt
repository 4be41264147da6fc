/*
 * Tests AIAPIManager and AIAPIRequest against a loopback ApiServer that records each request,
 * checking the body encoding, the common headers and data taken from the shared AIBeaconManager,
 * how answers are parsed into plain Kotlin values, and how failures come back. The manager is
 * given an app id, key and the server's URL before any request is made. Requests are synchronous
 * unless a test says otherwise, so a test can read server.exchanges straight after the call.
 * tearDown closes the server after each test.
 */
package jp.co.bradavio.AIBeaconSDK

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AIAPIManagerTest {
    private val server = ApiServer()
    /**
     * sendContactInfo reaches this server only through apiBaseUrl, so the URL must be set before
     * any request runs.
     */
    private val manager = AIBeaconManager.sharedInstance().apply { appId = "app"; apiKey = "key"; apiBaseUrl = server.url }

    @After
    fun tearDown() = server.close()

    /**
     * With synchronous set, request returns the response itself, and the server has already
     * recorded the exchange by the time the assertions run.
     */
    private fun args(url: String) = AIAPIManager.RequestArgs().setUrl(url).setSynchronous(true)

    @Test
    fun legacyPostsTheFormQueryAndParsesAnObject() {
        server.answer = """{"a":1,"b":{"c":[true]},"name":"東京"}"""
        // Nested maps are flattened into bracketed keys: z -> {q:2, r:{s:3}} becomes z[q]=2 and
        // z[r][s]=3, with the brackets percent-encoded and the space in "x y" sent as "+".
        val parameters = hashMapOf("a" to "x y", "z" to hashMapOf("q" to 2, "r" to hashMapOf("s" to 3)))
        val response = AIAPIManager.request(args(server.url + "/legacy").setParameters(HashMap<String, Any>(parameters)))

        val exchange = server.exchanges.single()
        assertEquals("POST", exchange.method)
        assertEquals("application/x-www-form-urlencoded", exchange.headers.getFirst("Content-Type"))
        // The pairs are sorted before comparing because HashMap gives no fixed order.
        assertEquals(listOf("a=x+y", "z%5Bq%5D=2", "z%5Br%5D%5Bs%5D=3"), String(exchange.body).split("&").sorted())
        assertTrue(response.result)
        assertNull(response.error)
        // The JSON answer becomes nested maps, lists, booleans and ints, and the non-ASCII value
        // survives the round trip.
        assertEquals(mapOf("a" to 1, "b" to mapOf("c" to listOf(true)), "name" to "東京"), response.jsonObject.value)
    }

    @Test
    fun contactInfoGoesGzippedWithTheCommonDataAndHeadersAndAnArrayAnswerIsParsed() {
        server.answer = """[1,"x"]"""
        val response = AIAPIRequest.sendContactInfo(JSONObject("""{"u1":[]}"""), null, true)

        val exchange = server.exchanges.single()
        assertEquals(AIAPIRequest.CONTACT_INFO_PATH, exchange.path)
        assertEquals(listOf("application/gzip", "app", "key", "1.11.0"),
            listOf("Content-Type", "X-AIB-APP-ID", "X-AIB-API-KEY", "X-AIB-SDK-VER").map { exchange.headers.getFirst(it) })
        // The body is gzip-compressed JSON, with the common appId, apiKey and sdkVer written ahead
        // of contactInfo.
        assertEquals("""{"appId":"app","apiKey":"key","sdkVer":"1.11.0","contactInfo":{"u1":[]}}""",
            String(AIUtils.uncompressGzip(exchange.body)))
        // A top-level JSON array in the answer is parsed into a List.
        assertEquals(listOf(1, "x"), response.jsonObject.value)
    }

    @Test
    fun asynchronousRequestAnswersTheCallback() {
        var answer: AIAPIResponse? = null
        // An asynchronous request returns null. The callback comes through the main looper, which
        // Robolectric does not run by itself, so the test has to pump it.
        assertNull(AIAPIManager.request(args(server.url).setSynchronous(false).setCallback { answer = it }))
        waitOnMainLooper { answer != null }
        assertTrue(answer!!.result)
        assertEquals(1, server.exchanges.size)
    }

    @Test
    fun emptyUrlUnreachableHostAndHttpErrorComeBackAsErrors() {
        server.status = { 500 }
        // Closing the server leaves a URL whose port has no listener, so connecting to it fails.
        val closed = ApiServer().apply { close() }.url
        // Three kinds of failure: an empty URL, a refused connection and an HTTP 500. Each one
        // gives result false and a non-null error, and the callback receives the same object even
        // though the request is synchronous.
        for (url in listOf("", closed, server.url)) {
            var answer: AIAPIResponse? = null
            val response = AIAPIManager.request(args(url).setCallback { answer = it })
            assertFalse(response.result)
            assertTrue(response.error != null)
            assertSame(response, answer)
        }
        // Only the 500 case reached the server; the empty URL was never sent.
        assertEquals(1, server.exchanges.size)
    }

    @Test
    fun callerValuesOverrideTheCommonRequestDataAndHeaders() {
        // Caller values win over the common values: appId "mine" replaces "app" while apiKey and
        // sdkVer still come from the manager, and a caller's X-AIB-SDK-VER header likewise
        // replaces the common one.
        assertEquals("""{"appId":"mine","apiKey":"key","sdkVer":"1.11.0"}""", AIAPIManager.createRequestData(hashMapOf("appId" to "mine")))
        assertEquals(mapOf("X-AIB-APP-ID" to "app", "X-AIB-API-KEY" to "key", "X-AIB-SDK-VER" to "2"),
            AIAPIManager.getCommonRequestHeader(mapOf("X-AIB-SDK-VER" to "2")))
    }
}
