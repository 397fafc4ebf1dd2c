package de.lanveria.photocompanion

import android.content.Context
import android.graphics.BitmapFactory
import java.io.File
import java.net.URLEncoder
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

private val nasaHttp = OkHttpClient()

private suspend fun loadNasaMotif(context: Context, motif: FeaturedMotif): LoadedNasaImage? {
    // Any exception, including network or JSON errors, yields null rather than propagating.
    return runCatching {
        val cacheDir = File(context.cacheDir, "astro-motifs").apply { mkdirs() }
        // Characters outside letters, digits, underscore and hyphen become "_", so "m31/andromeda"
        // is cached as "m31_andromeda.jpg".
        val cacheFile = File(cacheDir, motif.id.replace(Regex("[^A-Za-z0-9_-]"), "_") + ".jpg")
        // An empty file from an earlier failed write is skipped; a file that fails to decode falls
        // through to a fresh search.
        if (cacheFile.exists() && cacheFile.length() > 0L) {
            BitmapFactory.decodeFile(cacheFile.absolutePath)?.let {
                return@runCatching LoadedNasaImage(it, motif.title, motif.credit, "https://images.nasa.gov/")
            }
        }

        val encodedQuery = URLEncoder.encode(motif.nasaQuery, "UTF-8")
        // Only the first eight results are considered.
        val searchUrl = "https://images-api.nasa.gov/search?q=$encodedQuery&media_type=image&page_size=8"
        val searchBody = fetchUrlBytes(searchUrl)?.toString(Charsets.UTF_8) ?: return@runCatching null
        val items = JSONObject(searchBody).optJSONObject("collection")?.optJSONArray("items") ?: return@runCatching null

        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val data = item.optJSONArray("data")?.optJSONObject(0) ?: continue
            // Only images without a copyright notice are used
            if (!data.isNull("copyright") && data.optString("copyright").isNotBlank()) continue
            val links = item.optJSONArray("links") ?: continue
            val imageUrl = (0 until links.length())
                .asSequence()
                .mapNotNull { links.optJSONObject(it)?.optString("href") }
                .firstOrNull {
                    it.startsWith("https://images-assets.nasa.gov/") &&
                        (it.contains("~thumb") || it.contains("~medium") || it.endsWith(".jpg"))
                } ?: continue
            // The first usable link commits the result: a failed download or undecodable image
            // ends the search with null instead of trying the next item.
            val bytes = fetchUrlBytes(imageUrl) ?: return@runCatching null
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@runCatching null
            // A failed cache write is swallowed so the already decoded bitmap is still returned.
            runCatching { cacheFile.writeBytes(bytes) }
            return@runCatching LoadedNasaImage(
                bitmap = bitmap,
                title = data.optString("title").ifBlank { motif.title },
                credit = listOf(
                    data.optString("center").ifBlank { "NASA" },
                    data.optString("secondary_creator").ifBlank { data.optString("photographer") }
                ).filter { it.isNotBlank() }.distinct().joinToString(" · "),
                sourceUrl = data.optString("nasa_id").takeIf { it.isNotBlank() }
                    ?.let { "https://images.nasa.gov/details/$it.html" }
                    ?: "https://images.nasa.gov/"
            )
        }
        null
    }.getOrNull()
}

private fun fetchUrlBytes(url: String): ByteArray? {
    val request = Request.Builder()
        .url(url)
        .header("User-Agent", "LanveRiaPhotoCompanion/1.0")
        .build()
    // Blocking call; callers must run it off the main thread. Any non-2xx status returns null.
    nasaHttp.newCall(request).execute().use { response ->
        if (!response.isSuccessful) return null
        return response.body?.bytes()
    }
}
