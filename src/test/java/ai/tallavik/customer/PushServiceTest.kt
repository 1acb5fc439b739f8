package ai.tallavik.customer

import ai.tallavik.customer.stubs.Device
import ai.tallavik.customer.stubs.PortalServer
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.webkit.CookieManager
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val portal = PortalServer().start()
    private val prefs = app.getSharedPreferences("push", Context.MODE_PRIVATE)
    private val nm = app.getSystemService(NotificationManager::class.java)
    private var service: ServiceController<PushService>? = null

    @After
    fun stop() {
        service?.destroy()
        portal.server.shutdown()
    }

    private fun start(signedIn: Boolean = true) {
        if (signedIn) Device.signIn()
        service = Robolectric.buildService(PushService::class.java).create()
    }

    private fun title(n: Notification) = n.extras.getString(Notification.EXTRA_TITLE)
    private fun path(n: Notification) = shadowOf(n.contentIntent).savedIntent.getStringExtra("path")
    private fun updates() = shadowOf(nm).allNotifications.filter { title(it) == app.getString(R.string.update_ready_title) }
    private fun messages() = shadowOf(nm).allNotifications.filter { it.channelId == "messages" } - updates().toSet()

    @Test
    fun newItemsBecomeNotificationsOnce() {
        portal.post("Old", "history", "/tickets/1")
        start()
        assertTrue(shadowOf(service!!.get()).isLastForegroundNotificationAttached)
        until { portal.sockets.isNotEmpty() }
        assertEquals("1", prefs.getString("cursor", null))
        assertTrue(messages().isEmpty())

        portal.post("First", "a", "/tickets/2")
        portal.post("Second", "b", "/tickets/3")
        until { messages().size == 2 }
        assertEquals(mapOf("First" to "/tickets/2", "Second" to "/tickets/3"), messages().associate { title(it) to path(it) })

        // Fetched again, seen ids are not notified a second time.
        nm.cancelAll()
        prefs.edit().putString("cursor", "1").commit()
        portal.post("Third", "c", "/tickets/4")
        until { messages().isNotEmpty() }
        Thread.sleep(300)
        assertEquals(listOf("Third"), messages().map { title(it) })
    }

    @Test
    fun withoutSessionNothingIsFetched() {
        start(signedIn = false)
        Thread.sleep(1000)
        assertEquals(0, portal.server.requestCount)
    }

    @Test
    fun unsupportedSocketFallsBackToLongPolling() {
        portal.answer("/api/push/live") { MockResponse().setResponseCode(404) }
        start()
        until { portal.server.requestCount >= 3 }
        portal.post("Polled", "a", "/tickets/5")
        until { messages().isNotEmpty() }
        assertTrue(portal.sockets.isEmpty())
        assertEquals("/tickets/5", path(messages()[0]))
    }

    @Test
    fun refusedSessionBacksOffAndKeepsTheRefreshedCookie() {
        portal.answer("/api/customer/push/feed") {
            MockResponse().setResponseCode(401).addHeader("Set-Cookie", "${PortalServer.SESSION_COOKIE}=refreshed; Secure")
        }
        start()
        until { CookieManager.getInstance().getCookie(BuildConfig.PORTAL_ORIGIN).contains("=refreshed") }
        Thread.sleep(1500)
        assertEquals(1, portal.server.requestCount)
    }

    @Test
    fun newerVersionIsAnnouncedAndNotifiedOnceWhileHidden() {
        AppUpdater.announcedVersion.value = 0
        AppUpdater.screenVisible = true
        portal.announce(17)
        start()
        until { portal.sockets.isNotEmpty() }
        assertEquals(17, AppUpdater.announcedVersion.value)
        assertTrue(updates().isEmpty())

        AppUpdater.screenVisible = false
        portal.post("One", "a", "/tickets/1")
        until { messages().size == 1 }
        assertEquals("/", path(updates().single()))
        nm.cancelAll()
        portal.post("Two", "b", "/tickets/2")
        until { messages().size == 1 }
        assertTrue(updates().isEmpty())
    }

    @Test
    fun resetStartsAfreshWithoutReplayingHistory() {
        start()
        until { portal.sockets.isNotEmpty() }
        portal.post("Before", "a", "/tickets/1")
        until { messages().size == 1 }

        PushService.reset(app)
        nm.cancelAll()
        assertNull(prefs.getString("cursor", null))
        portal.post("Taken as the cursor", "b", "/tickets/2")
        until { prefs.getString("cursor", null) == "2" }
        portal.post("After", "c", "/tickets/3")
        until { messages().isNotEmpty() }
        assertEquals(listOf("After"), messages().map { title(it) })
    }
}
