package de.lanveria.photocompanion

import android.content.Context
import androidx.compose.ui.graphics.Color
import java.time.Duration
import okhttp3.OkHttpClient
import org.json.JSONObject

private val AstroBg = Color(0xFF0D0C0B)
private val AstroCard = Color(0xFF191613)
private val AstroText = Color(0xFFF2EEE9)
private val AstroMuted = Color(0xFFB8B0A9)
private val AstroLine = Color(0xFF352A22)
private val AstroCopper = Color(0xFFB8794F)
private val AstroLight = Color(0xFFD19A70)
/**
 * The 18-second call timeout bounds the whole request, including connect, redirects and reading
 * the body, not just each socket read.
 */
private val nasaHttp: OkHttpClient = OkHttpClient.Builder().callTimeout(Duration.ofSeconds(18)).build()

// Reads the bundled catalog; any read or parse failure yields an empty list.
private fun readAstroCatalog(
    context: Context
): List<AstroTarget> = runCatching {
    // Reads the whole asset into memory; any failure here or below (missing file, malformed JSON,
    // missing "id" or "name") aborts the entire catalog to an empty list rather than skipping one
    // entry.
    val catalog = context.assets.open("astro-catalog.json").bufferedReader().use { it.readText() }
    val array = JSONObject(catalog).getJSONArray("objects")
    buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            // Absent "aliases" gives an empty list, but a non-string alias element still throws
            // and empties the catalog.
            val aliases = item.optJSONArray("aliases")
            // Missing coordinates default to RA 0 h and Dec 0°, so they cannot be told apart from
            // a real target at that point.
            add(AstroTarget(
                id = item.getString("id"),
                name = item.getString("name"),
                aliases = aliases?.let { values -> List(values.length()) { values.getString(it) } }
                    ?: emptyList(),
                category = item.optString("category", "other"),
                type = item.optString("type"),
                constellation = item.optString("constellation"),
                raHours = item.optDouble("raHours", 0.0),
                decDegrees = item.optDouble("decDegrees", 0.0),
                magnitude = if (item.isNull("magnitude")) null else item.optDouble("magnitude"),
                size = item.optString("size"),
                distance = item.optString("distance").ifBlank { null },
                description = item.optString("description"),
                source = item.optString("source"),
                imageUrl = item.optString("imageUrl").ifBlank { null }
            ))
        }
    }
}.getOrDefault(emptyList())
