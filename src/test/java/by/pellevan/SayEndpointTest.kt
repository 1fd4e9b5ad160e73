/*
 * Checks SayEndpoint against a local MockWebServer: batch order and body, retention after a failed
 * post, and recovery from the queue file. Each test scripts one response per POST it expects,
 * since a flush posts only when something is queued.
 */
package by.pellevan

import by.pellevan.internal.SayKitCurrentDateTime
import by.pellevan.internal.SayKitExternalFirebaseCrashlytics
import by.pellevan.internal.SayKitLogger
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SayEndpointTest {

    private val server = MockWebServer()

    @After
    fun tearDown() {
        server.shutdown()
    }

    private fun endpoint() = SayEndpoint(
        RuntimeEnvironment.getApplication(),
        SayKitExternalFirebaseCrashlytics(SayKitCurrentDateTime()),
        SayKitLogger().apply { setLogsEnabled(true) },
    ).apply {
        open()
        setUrl(server.url("/events").toString())
    }

    /**
     * Waits up to 10 s, because sending runs on the endpoint's worker; if nothing arrives, !!
     * fails the test.
     */
    private fun sentBody() = server.takeRequest(10, TimeUnit.SECONDS)!!.body.readUtf8()

    @Test
    fun flushSendsOneBodyPriorityFirstAndEmptiesTheQueue() {
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        val endpoint = endpoint()
        endpoint.addBatchRequest("a", SayEndpoint.batch.appendWithNewLine, false)
        endpoint.addBatchRequest("b", SayEndpoint.batch.appendWithNewLine, true)
        endpoint.addBatchRequest("c", SayEndpoint.batch.appendWithNewLine, false)
        // The queue now holds b, d, a, c: priority entries come before regular ones, each group in
        // arrival order.
        endpoint.addBatchRequest("d", SayEndpoint.batch.appendWithNewLine, true)

        endpoint.flushRequests()
        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("POST", request.method)
        assertEquals("b\nd\na\nc\n", request.body.readUtf8())

        endpoint.addBatchRequest("e", SayEndpoint.batch.appendWithNewLine, false)
        endpoint.flushRequests()
        // This holds even if e was queued before a–d were removed: removal is by object, and the
        // single worker runs this flush only after the first one.
        assertEquals("e\n", sentBody())
    }

    @Test
    fun failedSendKeepsTheRequestsForALaterFlush() {
        // The 500 makes send throw, so "a" stays queued; the second, successful post then sends it
        // again.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse())
        val endpoint = endpoint()
        endpoint.addBatchRequest("a", SayEndpoint.batch.appendWithNewLine, false)

        endpoint.flushRequests()
        assertEquals("a\n", sentBody())
        endpoint.flushRequests()
        assertEquals("a\n", sentBody())
        val recorded = ShadowLog.getLogsForTag("FirebaseCrashlytics").map { it.msg }
        assertEquals(1, recorded.count { it == "exception java.io.IOException: Unexpected response 500" })
    }

    @Test
    fun requestsQueuedBeforeARestartAreSentAfterOpen() {
        server.enqueue(MockResponse())
        // This instance only saves "kept" to the queue file.
        endpoint().addBatchRequest("kept", SayEndpoint.batch.appendWithNewLine, false)

        // A fresh instance's open reads that file, so its flush sends the request.
        endpoint().flushRequests()

        assertEquals("kept\n", sentBody())
    }
}
