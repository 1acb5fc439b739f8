package ai.tallavik.customer

/**
 * An offered update, as announced by the server's update feed.
 */
data class AvailableUpdate(
    val versionName: String,
    val versionCode: Int,
    val sizeBytes: Long,
    val sha256: String,
    val downloadUrl: String,
)
