package ai.tallavik.customer

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.HashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ships app errors to the server's diagnostics endpoint.
 *
 *   * repeated identical errors are collapsed (one shipment per 30 minutes per
 *     key; shipments note how often the error recurred since the last one).
 *   * shipments that fail are kept in a small queue and retried.
 *
 * Flow: [install] once at startup, then call [report] for every caught error;
 * [flush] retries the queue.
 */
object ErrorReporter {
    /** Supplies extra request headers for each shipment; empty by default. */
    @Volatile
    var authHeaders: () -> Map<String, String> = { emptyMap() }

    private const val FILE_NAME = "pending-errors.json"
    private const val MAX_PENDING = 20
    private const val REPEAT_MS = 30 * 60 * 1000L // same error at most once per 30 min

    private var appContext: Context? = null
    private var origin: String = ""
    private var component: String = ""
    private var appVersion: String = ""
    private var userAgent: String = ""

    // key → (last shipped ms, occurrences since last shipment). Memory only:
    // a restart allows one fresh shipment per error.
    private val seen = HashMap<String, Pair<Long, Int>>()
    /**
     * One thread means queued sendAll runs execute one after another, never overlapping.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val lock = Any()

    /** Wires the reporter and installs the global crash hook. Call once early. */
    fun install(
        context: Context,
        component: String,
        origin: String,
        appVersion: String,
        userAgent: String,
    ) {
        appContext = context.applicationContext
        this.component = component
        // The trailing slash is stripped so the endpoint path joins without a double slash.
        this.origin = origin.trimEnd('/')
        this.appVersion = appVersion
        this.userAgent = userAgent

        // Global crash hook: queue an entry for the uncaught crash, then hand
        // it to the previous handler.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // The entry is written to disk here rather than flushed, because the process may
                // die before the worker runs; the next install ships it.
                append(entry("Unhandled exception (${thread.name})", throwable, 0))
            } catch (_: Throwable) {
                // never let reporting break the crash path
            }
            // The previous handler still runs afterwards, so the usual crash behaviour is kept.
            previous?.uncaughtException(thread, throwable)
        }

        flush() // retry anything left from the previous session
    }

    /**
     * Ships one failure report. Silent on purpose: any throwable raised here
     * is swallowed. Ordinary network trouble (offline, timeouts) is skipped.
     */
    fun report(stage: String, error: Throwable) {
        // Until install runs there is no context and no queue file, so calls are ignored.
        if (appContext == null) return
        if (isOrdinaryNetworkTrouble(error)) return
        try {
            // The key holds the stage and exception class but not the message, so differing
            // messages of one type collapse together.
            val key = "$stage|${error.javaClass.name}"
            val repeats = admit(key) ?: return
            append(entry(stage, error, repeats))
            flush()
        } catch (_: Throwable) {
            // reporting must never break the app
        }
    }

    /** Ships a plain message as an error entry. */
    fun message(stage: String, text: String) {
        if (appContext == null) return
        try {
            val repeats = admit("$stage|message") ?: return
            val obj = JSONObject()
            obj.put("message", cut("$component: $stage — $text${repeated(repeats)}", 1000))
            obj.put("detail", deviceLine())
            obj.put("path", "app: $stage")
            obj.put("appVersion", appVersion)
            obj.put("level", "error")
            obj.put("component", component)
            append(obj)
            flush()
        } catch (_: Throwable) {
            // reporting must never break the app
        }
    }

    /** Retry any queued shipments. Safe to call from any thread, often. */
    fun flush() {
        try {
            worker.execute { sendAll() }
        } catch (_: Throwable) {
        }
    }

    /**
     * Only the thrown type itself is checked, not its cause chain, so a timeout wrapped in another
     * exception is still reported.
     */
    private fun isOrdinaryNetworkTrouble(error: Throwable): Boolean =
        error is UnknownHostException ||
            error is ConnectException ||
            error is SocketTimeoutException ||
            error is SocketException ||
            error is CancellationException

    /** Returns the repeat count to ship, or null when the error was shipped recently. */
    private fun admit(key: String): Int? {
        synchronized(lock) {
            val now = System.currentTimeMillis()
            val prior = seen[key]
            // Inside the window the error is only counted. Example: shipped at minute 0,
            // suppressed three more times, then seen at minute 31: it ships again with repeats = 3
            // and the count restarts at 0.
            if (prior != null && now - prior.first < REPEAT_MS) {
                seen[key] = prior.first to (prior.second + 1)
                return null
            }
            // Past 200 keys the whole map is dropped, so every error gets a fresh shipment and
            // pending repeat counts are lost.
            if (seen.size > 200) seen.clear()
            seen[key] = now to 0
            return prior?.second ?: 0
        }
    }

    private fun repeated(repeats: Int): String =
        if (repeats > 0) " (repeated $repeats more times in the previous 30 minutes)" else ""

    private fun deviceLine(): String =
        "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}) · " +
            "${Build.MANUFACTURER} ${Build.MODEL} · app $appVersion"

    /** Builds one queued entry (message/detail/path/appVersion/level/component). */
    private fun entry(stage: String, error: Throwable, repeats: Int): JSONObject {
        val obj = JSONObject()
        obj.put(
            "message",
            cut("$component: $stage — ${error.javaClass.simpleName}: ${error.message ?: ""}${repeated(repeats)}", 1000),
        )
        obj.put("detail", cut(Log.getStackTraceString(error) + "\n" + deviceLine(), 7500))
        obj.put("path", "app: $stage")
        obj.put("appVersion", appVersion)
        obj.put("level", "error")
        obj.put("component", component)
        return obj
    }

    private fun file(): File? = appContext?.let { File(it.filesDir, FILE_NAME) }

    private fun load(): JSONArray = try {
        val f = file()
        // An unreadable file yields an empty queue, and the next save overwrites it, discarding
        // whatever it held.
        if (f == null || !f.exists()) JSONArray() else JSONArray(f.readText())
    } catch (_: Throwable) {
        JSONArray()
    }

    private fun save(arr: JSONArray) = try {
        file()?.writeText(arr.toString())
    } catch (_: Throwable) {
    }

    private fun append(entry: JSONObject) = synchronized(lock) {
        val arr = load()
        arr.put(entry)
        while (arr.length() > MAX_PENDING) arr.remove(0) // drop oldest, keep newest
        save(arr)
    }

    /** Sends queued shipments oldest-first; stops at the first failure and keeps the rest. */
    private fun sendAll() {
        while (true) {
            // The lock is held only while reading and trimming the queue, never during the network
            // call, so append is not blocked by a slow send.
            val entry = synchronized(lock) { load().optJSONObject(0) } ?: return
            if (!send(entry)) return // network down or backend unhappy — try again later
            synchronized(lock) {
                val current = load()
                // An append during the send may have trimmed the sent entry already.
                if (current.optJSONObject(0)?.toString() == entry.toString()) current.remove(0)
                save(current)
            }
        }
    }

    private fun send(entry: JSONObject): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("$origin/api/diagnostics/client").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15000
                readTimeout = 15000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("User-Agent", userAgent)
                setRequestProperty("X-Tallavik-CSRF", "1")
                // Extra headers from the bound authHeaders callback.
                try {
                    // A failing callback only costs the extra headers; the request is still sent.
                    authHeaders().forEach { (name, value) -> setRequestProperty(name, value) }
                } catch (_: Throwable) {
                }
            }
            conn.outputStream.use { it.write(entry.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // A 4xx is dropped rather than retried, so an entry the server rejects cannot stall
            // the queue forever.
            code < 500 // anything below 500 counts as delivered and leaves the queue
        } catch (_: Throwable) {
            false
        } finally {
            try {
                conn?.disconnect()
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Lengths are counted in UTF-16 chars, so a cut can split a surrogate pair.
     */
    private fun cut(text: String, max: Int): String = if (text.length <= max) text else text.substring(0, max)
}
