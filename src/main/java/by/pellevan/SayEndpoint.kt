/*
 * Keeps outgoing request strings in a list that is rewritten whole into a JSON file after every
 * change. A single daemon worker posts them. open must run first, because it restores the file and
 * creates the worker that autoFlush and flushRequests use. addBatchRequest and send change the
 * list only under its lock. send posts a snapshot and, on success, removes exactly the entries it
 * sent.
 */
package by.pellevan

import android.content.Context
import by.pellevan.internal.SayKitExternalFirebaseCrashlytics
import by.pellevan.internal.SayKitLogger
import okhttp3.CertificatePinner
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Queues requests in a file, so they outlive the process, and sends them in batches from one
 * background worker. Priority requests go ahead of the others.
 */
class SayEndpoint(
    context: Context,
    private val sayKitExternalFirebaseCrashlytics: SayKitExternalFirebaseCrashlytics,
    private val sayKitLogger: SayKitLogger,
) {
    /**
     * How the requests of one batch are joined into its body.
     */
    @Suppress("EnumEntryName", "ClassName")
    enum class batch(val separator: String) {
        /**
         * Each request is followed by its separator, so a body always ends with one, as in
         * "b\nd\na\nc\n".
         */
        appendWithNewLine("\n"),
    }

    /**
     * A plain class, so equality is identity: send removes the objects it sent, never a later
     * request with the same data.
     */
    private class QueuedRequest(val data: String, val batch: batch, val priority: Boolean)

    private val queueFile = File(context.filesDir, "say_endpoint_queue.json")
    private val queue = ArrayList<QueuedRequest>()
    /**
     * Pins accumulate here; each addSslPin rebuilds the client with every pin added so far.
     */
    private val pins = CertificatePinner.Builder()
    @Volatile
    private var client = OkHttpClient()
    @Volatile
    private var url: String? = null
    /**
     * Created by open; autoFlush or flushRequests before open throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var worker: ScheduledExecutorService

    fun open() {
        synchronized(queue) {
            try {
                if (queueFile.exists()) {
                    val saved = JSONArray(queueFile.readText())
                    for (i in 0 until saved.length()) {
                        val request = saved.getJSONObject(i)
                        queue.add(
                            QueuedRequest(
                                request.getString("data"),
                                batch.valueOf(request.getString("batch")),
                                request.getBoolean("priority"),
                            )
                        )
                    }
                }
            } catch (t: Throwable) {
                sayKitLogger.error("Failed to read queued requests", t)
                sayKitExternalFirebaseCrashlytics.recordException(t)
            }
        }
        // One thread means sends never overlap, so a second flush sees only what the first left.
        // Being a daemon, it never keeps the process alive.
        worker = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "SayEndpoint").apply { isDaemon = true }
        }
    }

    fun addSslPin(hostPattern: String, pin: String) {
        pins.add(hostPattern, pin)
        client = client.newBuilder().certificatePinner(pins.build()).build()
    }

    /**
     * Until a url is set, the queued requests wait.
     */
    fun autoFlush(intervalMs: Long) {
        // The delay counts from the end of the previous send, and the first run comes after
        // intervalMs.
        worker.scheduleWithFixedDelay({
            if (url != null) send()
        }, intervalMs, intervalMs, TimeUnit.MILLISECONDS)
    }

    fun setUrl(url: String) {
        this.url = url
    }

    fun addBatchRequest(data: String, batch: batch, priority: Boolean) {
        synchronized(queue) {
            val request = QueuedRequest(data, batch, priority)
            if (priority) {
                // Priority requests keep their arrival order among themselves. For a, b(priority),
                // c, d(priority), the queue becomes b, d, a, c. With no regular entry the index is
                // -1, so the request is appended.
                val firstRegular = queue.indexOfFirst { !it.priority }
                queue.add(if (firstRegular < 0) queue.size else firstRegular, request)
            } else {
                queue.add(request)
            }
            save()
        }
    }

    fun flushRequests() {
        worker.execute { send() }
    }

    /**
     * Sends the whole queue as one POST. Only a 2xx answer removes the sent requests; requests
     * queued meanwhile stay for the next flush.
     */
    private fun send() {
        // Snapshot under the lock, so the network call runs without it and addBatchRequest is
        // never blocked by a slow post.
        val requests = synchronized(queue) { queue.toList() }
        if (requests.isEmpty()) return
        try {
            // Thrown into the catch, so a missing url is logged and recorded while the queue is
            // kept.
            val url = url ?: throw IOException("No url set")
            val body = requests.joinToString("") { it.data + it.batch.separator }
            val request = Request.Builder()
                .url(url)
                .post(body.toRequestBody("text/plain; charset=utf-8".toMediaType()))
                .build()
            // A non-2xx answer or a network error skips the removal below and leaves everything
            // queued.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Unexpected response ${response.code}")
            }
            synchronized(queue) {
                queue.removeAll(requests.toSet())
                save()
            }
        } catch (t: Throwable) {
            sayKitLogger.error("Failed to send requests", t)
            sayKitExternalFirebaseCrashlytics.recordException(t)
        }
    }

    /**
     * Reads queue without locking; its callers addBatchRequest and send always hold the queue
     * lock.
     */
    private fun save() {
        val saved = JSONArray()
        for (request in queue) {
            saved.put(
                JSONObject()
                    .put("data", request.data)
                    .put("batch", request.batch.name)
                    .put("priority", request.priority)
            )
        }
        try {
            // A failed write loses only the copy on disk; the list in memory is unchanged.
            queueFile.writeText(saved.toString())
        } catch (t: Throwable) {
            sayKitLogger.error("Failed to save queued requests", t)
            sayKitExternalFirebaseCrashlytics.recordException(t)
        }
    }
}
