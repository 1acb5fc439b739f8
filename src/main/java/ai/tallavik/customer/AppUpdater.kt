package ai.tallavik.customer

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * In-app release feed: checks the server for a newer build, hands the APK to the system
 * downloader and verifies the finished file against the announced SHA-256 digest.
 */
object AppUpdater {

    private const val KEY_VERSION = "version_code"
    private const val KEY_DOWNLOAD = "download_id"

    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(10, TimeUnit.MINUTES)
        .build()

    /** Version code announced for the install prompt; 0 = nothing is announced. */
    val announcedVersion = MutableStateFlow(0)

    /** Whether the app's screen is currently shown. */
    @Volatile var screenVisible = false

    /**
     * Probe the feed. Null when there is nothing to announce - including every network
     * and parse failure, and any build that is not newer than this one.
     */
    suspend fun check(): AvailableUpdate? = withContext(Dispatchers.IO) {
        try {
            val url = "https://ticket.example/api/customer-app/android/latest"
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("User-Agent", "SampleCustomerApp/${BuildConfig.VERSION_CODE}")
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val json = JSONObject(response.body?.string().orEmpty())
                if (!json.optBoolean("available", false)) return@withContext null

                val latest = json.optInt("versionCode", 0)
                if (latest <= BuildConfig.VERSION_CODE) return@withContext null

                val sha = json.optString("sha256").orEmpty()
                val download = json.optString("downloadUrl").orEmpty()
                if (sha.isBlank() || download.isBlank()) return@withContext null

                AvailableUpdate(
                    versionName = json.optString("version").ifBlank { latest.toString() },
                    versionCode = latest,
                    sizeBytes = json.optLong("size", 0),
                    sha256 = sha,
                    downloadUrl = absolute(download) ?: return@withContext null,
                )
            }
        } catch (e: Exception) {
            ErrorReporter.report("Update check", e)
            null
        }
    }

    /**
     * A relative download URL is resolved against the origin; an absolute one that does
     * not start with the origin is refused (null).
     */
    private fun absolute(url: String): String? {
        val origin = "https://ticket.example"
        val candidate = if (url.startsWith("http")) url else origin + url
        return candidate.takeIf { it.startsWith(origin) }
    }

    /**
     * Hand the APK to the system downloader.
     *
     * @return the system's download id, to be polled for completion.
     */
    fun openDownload(context: Context, update: AvailableUpdate): Long {
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        // One update in flight at a time: cancel the previously saved download.
        val sp = prefs(context)
        val previous = sp.getLong(KEY_DOWNLOAD, -1L)
        if (previous >= 0) dm.remove(previous)

        val name = "SampleCustomer-${update.versionName}.apk"
        val request = DownloadManager.Request(Uri.parse(update.downloadUrl))
            .setTitle(context.getString(R.string.update_download_title,
                context.getString(R.string.app_name), update.versionName))
            .setMimeType("application/vnd.android.package-archive")
            .addRequestHeader("User-Agent", "SampleCustomerApp/${BuildConfig.VERSION_CODE}")
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)

        val id = dm.enqueue(request)
        sp.edit().putInt(KEY_VERSION, update.versionCode).putLong(KEY_DOWNLOAD, id).apply()
        return id
    }

    /** Id of the saved download of exactly [versionCode], else -1. */
    fun savedDownload(context: Context, versionCode: Int): Long {
        val sp = prefs(context)
        return if (sp.getInt(KEY_VERSION, 0) == versionCode) sp.getLong(KEY_DOWNLOAD, -1L) else -1L
    }

    /** Forget the saved version, so the saved download no longer matches any update. */
    fun forgetDownload(context: Context) {
        prefs(context).edit().remove(KEY_VERSION).apply()
    }

    /** Stream the finished APK through SHA-256 and compare with the announced digest. */
    suspend fun isIntact(context: Context, id: Long, sha256: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val uri = dm.getUriForDownloadedFile(id) ?: return@withContext false
                val digest = MessageDigest.getInstance("SHA-256")
                context.contentResolver.openInputStream(uri)?.use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                    }
                } ?: return@withContext false
                digest.digest().joinToString("") { "%02x".format(Locale.US, it) }
                    .equals(sha256, ignoreCase = true)
            } catch (e: Exception) {
                ErrorReporter.report("Update verify", e)
                false
            }
        }

    private fun prefs(context: Context) =
        context.getSharedPreferences("app_update", Context.MODE_PRIVATE)
}
