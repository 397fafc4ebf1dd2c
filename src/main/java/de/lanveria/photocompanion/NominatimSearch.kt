/*
 * Runs a blocking place search against a Nominatim endpoint and turns the JSON array reply into
 * PlaceResult entries. One lock and timestamp shared by all threads space the calls apart. The
 * query then goes out as an HTTP request with 12 s connect and read timeouts.
 */
package de.lanveria.photocompanion

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

import org.json.JSONArray

object NominatimSearch {
    private val lock = Any()
    private var previousRequestAt = 0L

    fun search(query: String, endpoint: String): List<PlaceResult> {
        // Keeps at least 1.1 s between consecutive requests.
        synchronized(lock) {
            // If the last request was 400 ms ago, waitFor is 700 and the thread sleeps 700 ms.
            // Setting the timestamp inside the lock makes concurrent callers queue one behind
            // another.
            val waitFor = 1100L - (System.currentTimeMillis() - previousRequestAt)
            if (waitFor > 0) Thread.sleep(waitFor)
            previousRequestAt = System.currentTimeMillis()
        }
        val encoded = URLEncoder.encode(query.trim(), "UTF-8")
        // Trimming trailing slashes lets the query string attach directly, and at most eight
        // results are requested.
        val url = outsideAddress(endpoint.trimEnd('/') + "?format=jsonv2&limit=8&q=" + encoded)
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 12_000
            setRequestProperty("User-Agent", "FieldlightPhotoCompanion/1.0 (+https://www.fieldlight.example/)")
            setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag())
        }
        try {
            // An error status or unparsable JSON throws out of this method, but the finally block
            // still disconnects.
            val payload = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val entries = JSONArray(payload)
            return buildList {
                for (index in 0 until entries.length()) {
                    // Items that are not objects, or whose lat or lon strings fail to parse, are
                    // skipped without failing the search.
                    val entry = entries.optJSONObject(index) ?: continue
                    val latitude = entry.optString("lat").toDoubleOrNull() ?: continue
                    val longitude = entry.optString("lon").toDoubleOrNull() ?: continue
                    add(PlaceResult(entry.optString("display_name"), latitude, longitude))
                }
            }
        } finally {
            connection.disconnect()
        }
    }
}
