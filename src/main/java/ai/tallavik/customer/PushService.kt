package ai.tallavik.customer

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Keeps the app running in the background as a foreground service and
 * shows a notification when a message arrives.
 *
 * A live WebSocket connection is preferred; when it isn't available the
 * service falls back to long polling the feed. Failed polls back off from
 * three seconds up to five minutes, signed-out polls from one minute up
 * to fifteen minutes. A quick empty answer is followed by a short pause,
 * so an empty feed never turns into a request loop.
 */
class PushService : Service() {

    /**
     * Dispatchers.IO because pollOnce blocks on execute(); with SupervisorJob a failing child
     * doesn't cancel the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Long-poll client: the read timeout leaves room for the server-side wait.
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .build()

    // Socket-push: a realtime WebSocket connection. The websocket is allowed to
    // stay open for many hours, so the read timeout must be disabled; the
    // connection is instead kept alive with a ping.
    private val liveHttp = http.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(240, TimeUnit.SECONDS)
        .build()

    /** Wake-up signals from the live socket; the worker fetches the feed on each. */
    private val wakeUps = Channel<Unit>(Channel.CONFLATED)

    /** Latest successful poll response size, used for adaptive pause. */
    private var lastItemCount = 0

    override fun onCreate() {
        super.onCreate()
        val notification = NotificationCompat.Builder(this, CustomerApp.CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_stat_tallavik)
            .setContentTitle(getString(R.string.service_running))
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setContentIntent(openAppIntent(this, null, 0))
            .build()
        // From Android 14 a foreground service must pass a type; older versions take 0.
        val foregroundType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
        else 0
        // startForeground must be called promptly after startForegroundService, or the system ends
        // the app.
        ServiceCompat.startForeground(this, SERVICE_NOTIFICATION_ID, notification, foregroundType)

        // Prefer the live socket connection; liveLoop falls back to
        // long polling when it isn't available.
        scope.launch {
            liveLoop()
        }
    }

    /**
     * START_STICKY makes the system recreate the service after killing it, and onCreate starts the
     * loop again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** Is a service-panel session present at all? */
    private fun hasSessionCookie(): Boolean =
        CookieManager.getInstance().getCookie(CUSTOMER_ORIGIN)
            ?.split(';')
            ?.any { it.trim().startsWith("$SESSION_COOKIE=") } == true

    /**
     * Copies cookies set by a server response into the WebView
     * CookieManager, the same store later requests (and the WebView) use,
     * so a refreshed session cookie isn't lost.
     */
    private fun saveCookies(response: Response) {
        val cookies = response.headers("Set-Cookie")
        if (cookies.isEmpty()) return
        val cookieManager = CookieManager.getInstance()
        for (cookie in cookies) cookieManager.setCookie(CUSTOMER_ORIGIN, cookie)
        // flush writes the cookies to disk so they survive the process being killed.
        cookieManager.flush()
    }

    /**
     * Socket-push: tries a live WebSocket connection; on a miss waits a
     * while and tries again. Falls back to [pollLoop] for good when the
     * live endpoint is unsupported or keeps failing.
     */
    private suspend fun liveLoop() {
        var misses = 0
        var unauthorised = 0
        var failed = 0
        while (scope.isActive) {
            // Without the session cookie nothing is requested; the check repeats every 15 s.
            if (!hasSessionCookie()) {
                delay(NO_SESSION_CHECK_MS); unauthorised = 0
                continue
            }
            // Before opening a new socket, sweep up anything the last
            // connection may have missed while it was down.
            val pre = try {
                // waitSeconds = 0 so the sweep returns at once instead of long polling.
                pollOnce(waitSeconds = 0)
            } catch (_: Exception) {
                POLL_FAILED
            }
            if (pre == POLL_SIGNED_OUT) {
                // Waits 60 s, 120 s, 240 s, 480 s, then 960 s capped to the 900 s maximum.
                delay(min(SIGNED_OUT_FIRST_MS shl min(unauthorised, 4), SIGNED_OUT_MAX_MS))
                unauthorised++
                continue
            }
            // Waits 3 s, 6 s, 12 s and so on; the shift stops at 7 and 3 s shl 7 is 384 s, so the
            // 300 s cap holds from the eighth failure on.
            if (pre == POLL_FAILED) {
                // Temporary read errors keep the socket closed for a short time.
                delay(min(QUICK_ANSWER_MS shl min(failed, 7), FAILED_MAX_MS))
                failed++
                continue
            }
            unauthorised = 0

            when (serveLive()) {
                // A socket that opened counts as working, so all backoff counters start over.
                LIVE_CLOSED -> { delay(LIVE_RECONNECT_MS); misses = 0; unauthorised = 0; failed = 0 }
                // With unauthorised at 1 the next signed-out pre-poll waits 120 s rather than 60
                // s.
                LIVE_AUTH -> { delay(SIGNED_OUT_FIRST_MS); unauthorised = 1 }
                LIVE_UNSUPPORTED -> {
                    // The live endpoint isn't available: go back to polling.
                    pollLoop()
                    // pollLoop returns only once the scope is cancelled, so the socket isn't tried
                    // again while this service lives.
                    return
                }
                else -> {
                    // misses is reset only by a connection that opened, so three failed connects
                    // with no working one between them switch to polling.
                    misses++
                    if (misses >= 3) {
                        // The live connection keeps failing: use plain
                        // polling from here on.
                        pollLoop()
                        return
                    }
                    // failed is shared with the pre-poll failures above, so a miss after failed
                    // polls starts from a longer wait.
                    val wait = min(QUICK_ANSWER_MS shl min(failed, 7), FAILED_MAX_MS)
                    delay(wait)
                    failed++
                    unauthorised = 0
                }
            }
        }
    }

    /**
     * Keeps a single live connection open until it closes. Returns the
     * close reason as a status.
     */
    private suspend fun serveLive(): Int = coroutineScope {
        val cookie = CookieManager.getInstance().getCookie(CUSTOMER_ORIGIN) ?: return@coroutineScope LIVE_AUTH
        val result = CompletableDeferred<Int>()
        var opened = false
        val webSocket = liveHttp.newWebSocket(
            Request.Builder()
                .url("$CUSTOMER_ORIGIN/api/push/live")
                .header("Cookie", cookie)
                .header("User-Agent", USER_AGENT_PREFIX + BuildConfig.VERSION_CODE)
                .build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    opened = true
                    saveCookies(response)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Push is only a wake-up signal; the worker fetches the
                    // authoritative feed before showing anything.
                    wakeUps.trySend(Unit)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // Only the first close reason counts; a later onClosed or onFailure is
                    // ignored.
                    if (!result.isCompleted) result.complete(
                        when {
                            // A handshake that got an HTTP answer other than 401 or 403 and never
                            // opened means the endpoint doesn't speak WebSocket. No response at
                            // all is a network failure and counts as a miss.
                            response?.code == 401 || response?.code == 403 -> LIVE_AUTH
                            opened -> LIVE_CLOSED
                            response != null -> LIVE_UNSUPPORTED
                            else -> LIVE_FAILED
                        },
                    )
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    if (!result.isCompleted) result.complete(if (opened) LIVE_CLOSED else LIVE_UNSUPPORTED)
                }
            },
        )
        // Fetches the feed whenever the socket signals new items.
        val worker = launch {
            // wakeUps outlives a single connection, so a signal left unconsumed when one worker is
            // cancelled is taken by the next connection's worker.
            for (signal in wakeUps) {
                try {
                    // waitSeconds = 0 keeps the server from holding the request, and errors are
                    // swallowed so one bad fetch doesn't end the worker.
                    pollOnce(waitSeconds = 0)
                } catch (_: Exception) {
                }
            }
        }
        try {
            // coroutineScope waits for its children, and the worker never finishes on its own
            // because wakeUps is never closed, so it must be cancelled here for serveLive to
            // return. The finally also runs when the service scope is cancelled.
            result.await()
        } finally {
            worker.cancel()
            webSocket.cancel()
        }
    }

    private suspend fun pollLoop() {
        var signedOut = 0
        var failed = 0
        while (scope.isActive) {
            if (!hasSessionCookie()) {
                delay(NO_SESSION_CHECK_MS); signedOut = 0
                continue
            }
            val requested = SystemClock.elapsedRealtime()
            val status = try {
                pollOnce()
            } catch (e: Exception) {
                ErrorReporter.report("Notification poll", e)
                POLL_FAILED
            }
            val pause = when (status) {
                POLL_OK -> {
                    failed = 0; signedOut = 0
                    // An empty answer that came back quickly is followed by a
                    // longer pause; otherwise the next poll follows shortly.
                    val elapsed = SystemClock.elapsedRealtime() - requested
                    // For example an empty answer after 1 s waits 5 s, while an answer after the
                    // 40 s server wait is followed by a new poll in 250 ms.
                    if (lastItemCount == 0 && elapsed < QUICK_ANSWER_MS) MIN_PAUSE_MS else 250L
                }
                POLL_SIGNED_OUT -> {
                    // Not logged in: back off from one minute up to fifteen.
                    val wait = min(SIGNED_OUT_FIRST_MS shl min(signedOut, 4), SIGNED_OUT_MAX_MS)
                    signedOut++
                    wait
                }
                else -> {
                    val wait = min(QUICK_ANSWER_MS shl min(failed, 7), FAILED_MAX_MS)
                    failed++
                    wait
                }
            }
            delay(pause)
        }
    }

    /**
     * One trip. Returns the status so the callers can decide exactly how
     * long to wait (there's no point regular-polling when not signed in).
     */
    private fun pollOnce(waitSeconds: Int = WAIT_SECONDS): Int {
        val cookie = CookieManager.getInstance().getCookie(CUSTOMER_ORIGIN) ?: return POLL_SIGNED_OUT
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        val cursor = prefs.getString(KEY_CURSOR, null)

        val url = if (cursor == null) {
            // First run: only fetch the current cursor, don't replay history.
            "$CUSTOMER_ORIGIN/api/customer/push/feed"
        } else {
            // The server may hold the request for up to waitSeconds.
            "$CUSTOMER_ORIGIN/api/customer/push/feed?after=" +
                URLEncoder.encode(cursor, "UTF-8") +
                if (waitSeconds > 0) "&wait=$waitSeconds" else ""
        }

        val request = Request.Builder()
            .url(url)
            .header("Cookie", cookie)
            .header("Accept", "application/json")
            .header("User-Agent", USER_AGENT_PREFIX + BuildConfig.VERSION_CODE)
            .build()

        http.newCall(request).execute().use { response ->
            // Cookies refreshed by the server are copied into the WebView too.
            saveCookies(response)
            // Cookies are saved before this check, so even a refused answer can update the store.
            if (response.code == 401 || response.code == 403) return POLL_SIGNED_OUT
            if (!response.isSuccessful) return POLL_FAILED
            // Malformed or broken bodies count as read failures –
            // absolutely not as a fresh signed-out state.
            val body = response.body?.string() ?: return POLL_FAILED
            val json = JSONObject(body)

            // The set returned by SharedPreferences must not be modified, so it is copied before
            // ids are added.
            val seen = prefs.getStringSet(KEY_SEEN, emptySet())!!.toMutableSet()
            val items = json.optJSONArray("items")
            // Counted on first runs too, though nothing is notified then.
            lastItemCount = items?.length() ?: 0

            // Only items coming after the cursor count as new. The first run
            // simply starts from here; its content is not delivered from history.
            val isFirstRun = cursor == null
            // Oldest first.
            if (!isFirstRun && items != null) {
                for (i in (items.length() - 1) downTo 0) {
                    val item = items.getJSONObject(i)
                    val id = item.optString("id")
                    if (id.isEmpty() || !seen.add(id)) continue
                    notify(item.optString("title"), item.optString("body"), item.optString("url"), id)
                }
            }

            // The latest versionCode the backend announces.
            val announcedVersion = json.optInt("appVersionCode", 0)
            announceUpdate(announcedVersion, prefs)

            // Once more than 300 ids are kept, the set is cut to 200, so it stays bounded; for
            // example 301 ids become 200.
            val pruned = if (seen.size > 300) seen.toList().takeLast(200).toSet() else seen
            // A response without a cursor keeps the previous one.
            prefs.edit()
                .putString(KEY_CURSOR, json.optString("cursor", cursor ?: ""))
                .putStringSet(KEY_SEEN, pruned)
                .apply()
            return POLL_OK
        }
    }

    /**
     * Publishes a newer version announced by the backend and, while the app
     * isn't on screen, notifies about it once per version.
     */
    private fun announceUpdate(announced: Int, prefs: SharedPreferences) {
        // A version number at the same level or lower doesn't count as an update at all.
        if (announced <= BuildConfig.VERSION_CODE) return
        // Published even when the notification is skipped, so a visible screen can show it.
        AppUpdater.announcedVersion.value = announced
        // In the foreground the app shows the update itself.
        if (AppUpdater.screenVisible) return
        // Stored only after notifying, so each announced version notifies at most once.
        val notified = prefs.getInt(KEY_UPDATE_NOTIFIED, 0)
        if (notified >= announced) return
        val title = getString(R.string.update_ready_title)
        val body = getString(R.string.update_ready_body)
        notify(title, body, "/", "app-update-$announced")
        prefs.edit().putInt(KEY_UPDATE_NOTIFIED, announced).apply()
    }

    private fun notify(title: String, body: String, path: String?, messageId: String) {
        // Equal message ids give equal notification ids, so a repeated id replaces its
        // notification. The same number is the PendingIntent request code, because extras don't
        // make intents differ and without it notifications would share one intent.
        val id = messageId.hashCode()
        val notification = NotificationCompat.Builder(this, CustomerApp.CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_stat_tallavik)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openAppIntent(this, path, id))
            .build()
        getSystemService(NotificationManager::class.java).notify(id, notification)
    }

    companion object {
        /** Must match the id passed to ServiceCompat.startForeground. */
        private const val SERVICE_NOTIFICATION_ID = 1

        private const val PREFS = "push"
        private const val KEY_CURSOR = "cursor"
        private const val KEY_SEEN = "seen"
        private const val KEY_UPDATE_NOTIFIED = "updateNotified"
        // Server-side long-poll wait, in seconds.
        private const val WAIT_SECONDS = 40
        private const val RETRY_SECONDS = 3
        private const val CUSTOMER_ORIGIN = BuildConfig.PORTAL_ORIGIN
        private const val SESSION_COOKIE = "TallavikPortal.Session-customer"
        private const val USER_AGENT_PREFIX = "ExampleCustomerApp/"
        /** Pause after a quick empty answer. */
        private const val MIN_PAUSE_MS = 5_000L
        /**
         * Both the quick-answer threshold and the first failure wait.
         */
        private const val QUICK_ANSWER_MS = 3_000L
        private const val FAILED_MAX_MS = 5 * 60_000L
        private const val SIGNED_OUT_FIRST_MS = 60_000L
        private const val SIGNED_OUT_MAX_MS = 15 * 60_000L
        private const val NO_SESSION_CHECK_MS = 15_000L
        private const val LIVE_RECONNECT_MS = 2_000L
        private const val SAFETY_SYNC_MS = 30 * 60_000L
        private const val POLL_OK = 0
        private const val POLL_SIGNED_OUT = 1
        private const val POLL_FAILED = 2
        /**
         * LIVE_* reuse the values of POLL_*; the two sets come from different functions and are
         * never compared with each other.
         */
        private const val LIVE_CLOSED = 0
        private const val LIVE_AUTH = 1
        private const val LIVE_UNSUPPORTED = 2
        private const val LIVE_FAILED = 3

        /**
         * Every notification opens the app, optionally at a relative path
         * passed on as the "path" extra.
         */
        fun openAppIntent(context: Context, path: String?, requestCode: Int): PendingIntent {
            val open = Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            // Only relative paths starting with "/" are passed on; anything else opens the app
            // without a path.
            if (!path.isNullOrBlank() && path.startsWith("/")) {
                open.putExtra("path", path)
            }
            // FLAG_IMMUTABLE is required from Android 12; FLAG_UPDATE_CURRENT replaces the extras
            // of an existing PendingIntent with the same request code.
            return PendingIntent.getActivity(
                context, requestCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        /** Starts the service in the foreground. */
        fun start(context: Context) {
            try {
                ContextCompat.startForegroundService(context, Intent(context, PushService::class.java))
            } catch (_: Exception) {
                // The system may refuse to start a foreground service.
            }
        }

        /** Forgets the feed cursor, seen ids and update notice. */
        fun reset(context: Context) {
            // With the cursor gone the next poll is a first run again, so no history is replayed.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        }
    }

}
