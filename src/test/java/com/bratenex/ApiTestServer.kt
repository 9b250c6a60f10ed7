/*
 * A JUnit rule: tests register answers with on(), build links with url(), and read the captured
 * requests afterwards. before starts the server with a routing dispatcher, and after tears
 * everything down.
 */
package com.bratenex

import android.os.Looper
import com.bratenex.data.DataCache
import com.bratenex.data.NetworkModule
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * The app's API server as a test gives it: MockWebServer on the port of bratenex.api.url, answering
 * each request with the body of the first route whose key the request's path (with its query)
 * contains, after the route's delay; anything else gets a 404. Clears DataCache before each test, and after it closes the
 * activities that launchApp started.
 */
class ApiTestServer : ExternalResource() {
    private val server = MockWebServer()
    /**
     * Insertion order settles overlaps: routes are tried in the order they were first registered,
     * and re-registering a key swaps its response but keeps its place. After on("get_messages")
     * and then on("api.php"), a path containing both keys gets the get_messages answer.
     */
    private val routes = LinkedHashMap<String, MockResponse>()
    /**
     * Requests are appended on MockWebServer's threads while tests read the list, hence a
     * copy-on-write list.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    fun on(key: String, body: String, code: Int = 200, delayMillis: Long = 0) {
        synchronized(routes) { routes[key] = MockResponse().setResponseCode(code).setBody(body).setHeadersDelay(delayMillis, TimeUnit.MILLISECONDS) }
    }

    /** The URL of a path on this server, for answers that point at its files. */
    fun url(path: String): String = server.url(path).toString()

    override fun before() {
        DataCache.clear()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // A request with no path matches only a route whose key is empty.
                val path = request.path ?: ""
                return synchronized(routes) { routes.entries.firstOrNull { path.contains(it.key) }?.value }
                    ?: MockResponse().setResponseCode(404)
            }
        }
        val port = java.net.URI(System.getProperty("bratenex.api.url") ?: "http://127.0.0.1:18765/").port
        server.start(java.net.InetAddress.getByName("127.0.0.1"), port)
    }

    override fun after() {
        launchedScenarios.forEach { it.close() }
        launchedScenarios.clear()
        server.shutdown()
        // Compose's main dispatcher posts to the main looper once and waits; a post that Robolectric
        // drops between tests would leave it waiting for good. Calls still under way resume the
        // app's code on OkHttp's threads, whose state writes post there: they end, then the posts run.
        val calls = NetworkModule.okHttpClient.dispatcher
        // Waits up to 500 × 10 ms, about 5 seconds, for running calls to end, then lets the main
        // looper run one second of posted work.
        repeat(500) { if (calls.runningCallsCount() > 0) Thread.sleep(10) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
