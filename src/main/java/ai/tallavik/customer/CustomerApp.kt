/*
 * On process start, configures ErrorReporter with the app's identity, its origin and a lambda that
 * supplies headers, then registers two notification channels whose ids are public constants in the
 * companion. The header lambda turns the portal's session cookie into a Cookie header and yields
 * an empty map when reading fails or the cookie is blank.
 */
package ai.tallavik.customer

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.webkit.CookieManager

class CustomerApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Runs before the channels are created, so reporting is already set up for the rest of
        // onCreate.
        ErrorReporter.install(
            context = this,
            component = "AppCustomer",
            origin = "https://ticket.example",
            appVersion = BuildConfig.VERSION_NAME,
            userAgent = "SampleCustomerApp/${BuildConfig.VERSION_CODE} " +
                "(Android ${Build.VERSION.RELEASE})",
        )
        // The portal's session cookie is read live on every call.
        ErrorReporter.authHeaders = {
            runCatching { CookieManager.getInstance().getCookie(BuildConfig.PORTAL_ORIGIN) }
                .getOrNull()?.takeIf { it.isNotBlank() }?.let { mapOf("Cookie" to it) }
                ?: emptyMap()
        }
        val nm = getSystemService(NotificationManager::class.java)
        // Repeated on every start; re-creating an existing id updates its name and description but
        // keeps a user-changed importance.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_MESSAGES,
                getString(R.string.channel_messages),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply { description = getString(R.string.channel_messages_desc) },
        )
        // Service channel: minimal importance and no launcher badge.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_SERVICE,
                getString(R.string.channel_service),
                NotificationManager.IMPORTANCE_MIN,
            ).apply {
                description = getString(R.string.channel_service_desc)
                setShowBadge(false)
            },
        )
    }

    /**
     * Ids handed to NotificationChannel above.
     */
    companion object {
        const val CHANNEL_MESSAGES = "messages"
        const val CHANNEL_SERVICE = "service"
    }
}
