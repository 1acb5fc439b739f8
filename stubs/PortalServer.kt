/*
 * Stand-in for the portal's server (https://portal.example and https://ticket.example), which
 * can't be had here. A MockWebServer serves both names from 127.0.0.1:443 with the certificate
 * that the build makes in target/; the JVM settings in pom.xml point the names and the trust
 * store at it. It keeps the push feed, the live sockets, the announced update and the
 * diagnostics intake.
 */
package ai.tallavik.customer.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.LinkedBlockingQueue
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.random.Random
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class PortalServer : Dispatcher() {
    val server = MockWebServer()

    /** Feed items, oldest first; an item's id is its position from 1, the cursor the last id. */
    private val items = mutableListOf<JSONObject>()
    private val lock = Object()
    private var closed = false
    /** The open live sockets. */
    val sockets = CopyOnWriteArraySet<WebSocket>()
    private var updateVersion = 0
    private var apk = ByteArray(0)

    /** Each diagnostics entry received, in order. */
    val diagnostics = LinkedBlockingQueue<JSONObject>()

    fun start(): PortalServer {
        val keys = KeyStore.getInstance("PKCS12")
        File("target/portal.jks").inputStream().use { keys.load(it, PASSWORD) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, PASSWORD)
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server.useHttps(tls.socketFactory, false)
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        return this
    }

    /** Called by server.shutdown(): ends the held feed requests and the live sockets. */
    override fun shutdown() {
        synchronized(lock) { closed = true; lock.notifyAll() }
        for (socket in sockets) socket.close(1001, null)
    }

    /** Adds a feed item and wakes the held feed requests and the live sockets. */
    fun post(title: String, body: String, path: String) {
        synchronized(lock) {
            items += JSONObject().put("id", "${items.size + 1}").put("title", title).put("body", body).put("url", path)
            lock.notifyAll()
        }
        for (socket in sockets) socket.send("new")
    }

    /** Announces [versionCode], served as a generated APK file. */
    fun announce(versionCode: Int) {
        synchronized(lock) {
            apk = Random.nextBytes(64 * 1024)
            updateVersion = versionCode
        }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val signedIn = request.getHeader("Cookie").orEmpty().split(';')
            .any { it.trim().startsWith("$SESSION_COOKIE=") }
        return when (url.encodedPath) {
            "/api/customer/push/feed" -> if (signedIn) feed(url.queryParameter("after"), url.queryParameter("wait")) else status(401)
            "/api/push/live" -> if (signedIn) MockResponse().withWebSocketUpgrade(live) else status(401)
            "/api/customer-app/android/latest" -> latest()
            "/api/diagnostics/client" -> {
                val entry = JSONObject(request.body.readUtf8())
                println("diagnostics: ${entry.optString("message")}")
                diagnostics.put(entry)
                status(200)
            }
            else -> synchronized(lock) {
                if (url.encodedPath == "/downloads/app-$updateVersion.apk") MockResponse().setBody(Buffer().write(apk))
                else status(404)
            }
        }
    }

    private fun feed(after: String?, wait: String?): MockResponse = synchronized(lock) {
        val json = JSONObject().put("appVersionCode", updateVersion)
        if (after != null) {
            val from = after.toIntOrNull() ?: 0
            val until = System.currentTimeMillis() + (wait?.toLongOrNull() ?: 0) * 1000
            while (items.size <= from && !closed && System.currentTimeMillis() < until) {
                lock.wait(until - System.currentTimeMillis())
            }
            json.put("items", JSONArray(items.drop(from).reversed()))
        }
        MockResponse().setBody(json.put("cursor", "${items.size}").toString())
    }

    private fun latest(): MockResponse = synchronized(lock) {
        val json = JSONObject().put("available", updateVersion > 0)
        if (updateVersion > 0) {
            val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
            json.put("version", "$updateVersion").put("versionCode", updateVersion).put("size", apk.size)
                .put("sha256", sha).put("downloadUrl", "/downloads/app-$updateVersion.apk")
        }
        MockResponse().setBody(json.toString())
    }

    private val live = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { sockets += webSocket }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { sockets -= webSocket }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets -= webSocket }
    }

    private fun status(code: Int) = MockResponse().setResponseCode(code)

    companion object {
        const val SESSION_COOKIE = "TallavikPortal.Session-customer"
        private val PASSWORD = "changeit".toCharArray()
    }
}
