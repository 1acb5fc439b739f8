package ai.tallavik.customer

import ai.tallavik.customer.stubs.Device
import ai.tallavik.customer.stubs.PortalServer
import android.app.Dialog
import android.app.DownloadManager
import android.content.Intent
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val portal = PortalServer().start()

    @After
    fun stop() = portal.server.shutdown()

    private fun answer(path: String, body: String) = portal.answer(path) { MockResponse().setBody(body) }

    /** Shows the screen with 17 announced, and taps the offered update's action. */
    private fun offerAndTap(): Dialog {
        portal.announce(17)
        AppUpdater.announcedVersion.value = 17
        Robolectric.buildActivity(MainActivity::class.java).setup()
        until { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Version 17", dialog.findViewById<TextView>(R.id.update_version).text.toString())
        assertEquals("Download size 66 kB", dialog.findViewById<TextView>(R.id.update_size).text.toString())
        dialog.findViewById<TextView>(R.id.update_action).performClick()
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        val request = shadowOf(dm.getRequest(AppUpdater.savedDownload(app, 17)))
        assertEquals("https://ticket.example/downloads/app-17.apk", request.uri.toString())
        Device.completeDownloads(app)
        return dialog
    }

    @Test
    fun intactDownloadOpensTheInstaller() {
        offerAndTap()
        until { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity.type)
    }

    @Test
    fun damagedDownloadIsForgotten() {
        answer("/downloads/app-17.apk", "damaged")
        val dialog = offerAndTap()
        val message = dialog.findViewById<TextView>(R.id.update_message)
        until { message.text.toString() == app.getString(R.string.update_failed) }
        assertEquals(-1L, AppUpdater.savedDownload(app, 17))
    }

    @Test
    fun onlyANewerCompleteUpdateFromTheOriginIsOffered() {
        val path = "/api/customer-app/android/latest"
        val fine = """"available":true,"version":"17","size":5,"sha256":"ab""""
        answer(path, """{$fine,"versionCode":16,"downloadUrl":"/app.apk"}""")
        assertNull(runBlocking { AppUpdater.check() })
        answer(path, """{"available":true,"versionCode":17,"downloadUrl":"/app.apk"}""")
        assertNull(runBlocking { AppUpdater.check() })
        answer(path, """{$fine,"versionCode":17,"downloadUrl":"https://elsewhere.example/app.apk"}""")
        assertNull(runBlocking { AppUpdater.check() })
        answer(path, """{$fine,"versionCode":17,"downloadUrl":"/app.apk"}""")
        assertEquals(
            AvailableUpdate("17", 17, 5, "ab", "https://ticket.example/app.apk"),
            runBlocking { AppUpdater.check() },
        )
    }
}
