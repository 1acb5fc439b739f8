/*
 * Stand-in for the Android device around the app, hosted by Robolectric: it does what Android
 * would do for the app and prints what a person would see. It starts the services that the app
 * asks for, delivers a tapped notification to the open screen, completes the system downloads
 * that the app enqueues, runs the main looper in real time, and stands in for the WebView's
 * sign-in (which Robolectric's WebView cannot render) by storing the portal's session cookie.
 *
 * The start runs it as a JUnit class, so that Robolectric creates CustomerApp from the manifest.
 * Typed commands, one a line: post TITLE|BODY|PATH, announce VERSIONCODE, tap N (a notification),
 * tap TEXT (the shown dialog's button), quit.
 */
package ai.tallavik.customer.stubs

import ai.tallavik.customer.BuildConfig
import ai.tallavik.customer.MainActivity
import ai.tallavik.customer.R
import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.time.Duration
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class Device {

    @Test
    fun start() {
        val portal = PortalServer().start()
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, MainActivity::class.java)
        val screen = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        signIn()
        println("signed in to the portal")

        val commands = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { commands.put(it) }
            commands.put("quit")
        }
        val services = mutableMapOf<String, ServiceController<out Service>>()
        val notifications = mutableListOf<Notification>()
        var page: String? = null
        var dialog = ""
        while (true) {
            startServices(app, services)
            deliverActivities(app, screen)
            completeDownloads(app)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

            val web = screen.get().findViewById<WebView>(R.id.web)
            val url = shadowOf(web).lastLoadedUrl
            if (url != page) {
                page = url
                println("page: $url")
                shadowOf(web).performSuccessfulPageLoadClientCallbacks()
            }
            for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
                if (notifications.any { it === n }) continue
                notifications += n
                println(
                    "notification ${notifications.size} [${n.channelId}] " +
                        "${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: " +
                        "${n.extras.getCharSequence(Notification.EXTRA_TEXT) ?: ""} " +
                        "(opens ${n.contentIntent?.let { shadowOf(it).savedIntent.getStringExtra("path") } ?: "the app"})",
                )
            }
            val texts = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
                ?.let { texts(it.window!!.decorView).joinToString(" | ") }.orEmpty()
            if (texts != dialog) {
                dialog = texts
                if (texts.isNotEmpty()) println("dialog: $texts")
            }

            val line = commands.poll(100, TimeUnit.MILLISECONDS) ?: continue
            val command = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "")
            when (command) {
                "post" -> argument.split('|').let { portal.post(it[0], it.getOrElse(1) { "" }, it.getOrElse(2) { "/" }) }
                "announce" -> portal.announce(argument.toInt())
                // tap N taps notification N; tap TEXT taps the dialog's button with that text.
                "tap" -> argument.toIntOrNull()?.let { notifications.getOrNull(it - 1)?.contentIntent?.send() }
                    ?: ShadowDialog.getLatestDialog()?.window?.decorView?.let { button(it, argument) }?.performClick()
                    ?: println("nothing to tap: $argument")
                "quit" -> break
                else -> println("commands: post TITLE|BODY|PATH, announce VERSIONCODE, tap N, tap TEXT, quit")
            }
        }
        services.values.forEach { it.destroy() }
        screen.pause().stop().destroy()
        portal.server.shutdown()
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun button(view: View, text: String): View? = when (view) {
        is Button -> view.takeIf { it.text.toString() == text && it.isEnabled }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { button(view.getChildAt(it), text) }
        else -> null
    }

    /** Creates each service that the app starts, or hands the intent to the running one. */
    @Suppress("UNCHECKED_CAST")
    private fun startServices(app: Application, services: MutableMap<String, ServiceController<out Service>>) {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val name = intent.component!!.className
            services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }.startCommand(0, services.size)
        }
    }

    /** Delivers intents for the app's screen to the open one; prints any other activity started. */
    private fun deliverActivities(app: Application, screen: ActivityController<out Activity>) {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: return
            if (intent.component?.className == MainActivity::class.java.name) screen.newIntent(intent)
            else println("activity started: ${intent.action} ${intent.data} ${intent.type}")
        }
    }

    companion object {
        private val http = OkHttpClient()

        /** The WebView's sign-in: the portal sets its session cookie. */
        fun signIn() {
            CookieManager.getInstance().setCookie(
                BuildConfig.PORTAL_ORIGIN,
                "${PortalServer.SESSION_COOKIE}=${UUID.randomUUID()}; Secure; HttpOnly",
            )
        }

        /**
         * Android's download service: fetches each unfinished request's URL, marks it done with its
         * bytes, and serves the file at the URI that getUriForDownloadedFile gives.
         */
        fun completeDownloads(app: Application) {
            val dm = app.getSystemService(DownloadManager::class.java)
            val pending = mutableListOf<Long>()
            dm.query(DownloadManager.Query()).use {
                while (it.moveToNext()) {
                    val status = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    if (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED) {
                        pending += it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
                    }
                }
            }
            for (id in pending) {
                val request = shadowOf(shadowOf(dm).getRequest(id))
                val bytes = http.newCall(Request.Builder().url(request.uri.toString()).build()).execute()
                    .use { if (it.isSuccessful) it.body!!.bytes() else null }
                if (bytes == null) {
                    request.status = DownloadManager.STATUS_FAILED
                    continue
                }
                val uri = ContentUris.withAppendedId(Uri.parse("content://downloads/all_downloads"), id)
                shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
                request.totalSize = bytes.size.toLong()
                request.bytesSoFar = bytes.size.toLong()
                request.status = DownloadManager.STATUS_SUCCESSFUL
            }
        }
    }
}
