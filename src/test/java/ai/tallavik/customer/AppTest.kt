package ai.tallavik.customer

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startCreatesTheChannels() {
        assertTrue(app is CustomerApp)
        val nm = app.getSystemService(NotificationManager::class.java)
        val messages = nm.getNotificationChannel(CustomerApp.CHANNEL_MESSAGES)
        assertEquals(app.getString(R.string.channel_messages), messages.name)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, messages.importance)
        val service = nm.getNotificationChannel(CustomerApp.CHANNEL_SERVICE)
        assertEquals(app.getString(R.string.channel_service), service.name)
        assertEquals(NotificationManager.IMPORTANCE_MIN, service.importance)
        assertFalse(service.canShowBadge())
    }

    @Test
    fun screenShowsThePortalAtANotificationsPath() {
        val open = Intent(app, MainActivity::class.java).putExtra("path", "/tickets/7")
        val screen = Robolectric.buildActivity(MainActivity::class.java, open).setup()
        val web = screen.get().findViewById<WebView>(R.id.web)
        assertEquals("https://portal.example/tickets/7", shadowOf(web).lastLoadedUrl)
        assertEquals(PushService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(screen.get()).lastRequestedPermission.requestedPermissions[0])
        assertTrue(AppUpdater.screenVisible)

        screen.newIntent(Intent(app, MainActivity::class.java).putExtra("path", "/tickets/8"))
        assertEquals("https://portal.example/tickets/8", shadowOf(web).lastLoadedUrl)

        val progress = screen.get().findViewById<View>(R.id.progress)
        shadowOf(web).webViewClient.onPageStarted(web, "https://portal.example/tickets/8", null)
        assertEquals(View.VISIBLE, progress.visibility)
        shadowOf(web).webViewClient.onPageFinished(web, "https://portal.example/tickets/8")
        assertEquals(View.GONE, progress.visibility)

        // The page failing shows the offline panel; a failed image does not, and Retry hides it and reloads.
        val offline = screen.get().findViewById<View>(R.id.offline)
        shadowOf(web).webViewClient.onReceivedError(web, request(mainFrame = false), error)
        assertEquals(View.GONE, offline.visibility)
        shadowOf(web).webViewClient.onReceivedError(web, request(mainFrame = true), error)
        assertEquals(View.VISIBLE, offline.visibility)
        screen.get().findViewById<View>(R.id.retry).performClick()
        assertEquals(View.GONE, offline.visibility)
        assertEquals(1, shadowOf(web).reloadInvocations)

        screen.pause()
        assertFalse(AppUpdater.screenVisible)
    }

    private val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "offline"
    }

    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("https://portal.example/tickets/8")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
