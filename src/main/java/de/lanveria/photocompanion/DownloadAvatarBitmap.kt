package de.lanveria.photocompanion

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.CoroutineScope
import java.net.HttpURLConnection
import java.net.URL

// Loads an avatar bitmap from [source]; returns null on any failure.
internal class DownloadAvatarBitmap(
    private val source: String
) : suspend (CoroutineScope) -> Bitmap? {
    /**
     * Any failure, including a malformed URL, an HTTP or IO error or a timeout, becomes null.
     * decodeStream also returns null for data it cannot decode.
     */
    override suspend fun invoke(scope: CoroutineScope): Bitmap? = runCatching {
        val connection = (URL(source).openConnection() as HttpURLConnection).apply {
            // Both limits are 10,000 ms (10 s), so a stalled server cannot hold the coroutine
            // indefinitely.
            connectTimeout = 10_000
            readTimeout = 10_000
        }
        try {
            connection.inputStream.use(BitmapFactory::decodeStream)
        } finally {
            // This runs even when decoding throws, so the connection is always released.
            connection.disconnect()
        }
    }.getOrNull()
}
