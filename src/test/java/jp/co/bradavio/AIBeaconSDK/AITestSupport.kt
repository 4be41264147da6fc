package jp.co.bradavio.AIBeaconSDK

import android.os.Looper
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Waits until the database thread has run every block given to it so far. */
fun flushDatabase() {
    val done = CountDownLatch(1)
    AIDatabaseManager.perform { done.countDown() }
    assertTrue(done.await(60, TimeUnit.SECONDS))
}

/** Runs the main looper until [done], as the app's main thread would. */
fun waitOnMainLooper(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    assertTrue(done())
}

/** An API server on loopback: answers [answer] with the status that [status] gives the n-th request. */
class ApiServer(var answer: String = "{}", var status: (Int) -> Int = { 200 }) : AutoCloseable {
    class Exchange(val method: String, val path: String, val headers: Headers, val body: ByteArray)

    val exchanges = CopyOnWriteArrayList<Exchange>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            exchanges += Exchange(ex.requestMethod, ex.requestURI.path, ex.requestHeaders, ex.requestBody.readBytes())
            val bytes = answer.toByteArray()
            ex.sendResponseHeaders(status(exchanges.size - 1), bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}
