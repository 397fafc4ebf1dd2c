// Stand-in for the NASA Image and Video Library, for runs and tests only (not a copy of the real
// service): "images-api.nasa.gov" answers /search?q=… over a few local placeholder images with
// titles, in the collection/items/data/links JSON form of that API; "images-assets.nasa.gov"
// serves each placeholder image (a small PNG drawn here) under the href the search names.
package de.lanveria.photocompanion.standin

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.Locale
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.json.JSONArray
import org.json.JSONObject

object ImageSearchStandIn {
    /** One placeholder image: its id, title, credits, search words and the colour it is drawn in. */
    class Placeholder(
        val nasaId: String,
        val title: String,
        val center: String,
        val photographer: String,
        val keywords: List<String>,
        val rgb: Int,
        val copyright: String = "",
    )

    val images: List<Placeholder> = listOf(
        Placeholder("PIA-M33", "Triangulum Galaxy M33", "JPL", "Stand-in Survey", listOf("triangulum", "galaxy", "m33"), 0x5A6FB0),
        Placeholder("PIA-M101", "Pinwheel Galaxy M101", "GSFC", "Stand-in Survey", listOf("pinwheel", "galaxy", "m101"), 0x7A8CC8),
        Placeholder("PIA-M57", "Ring Nebula M57", "GSFC", "", listOf("ring", "nebula", "m57"), 0xC0704A),
        Placeholder("PIA-M1", "Crab Nebula M1", "MSFC", "Stand-in Survey", listOf("crab", "nebula", "m1"), 0xD08850),
        Placeholder("PIA-M13", "Hercules Globular Cluster M13", "GSFC", "", listOf("hercules", "globular", "cluster", "m13"), 0xE0D0A0),
        Placeholder("PIA-M8-C", "Lagoon Nebula M8", "STScI", "", listOf("lagoon", "nebula", "m8"), 0xB05070, copyright = "Stand-in Observatory"),
    )

    /** The search: every placeholder sharing a word with q, most shared words first, at most page_size. */
    val search = StandInHost { request ->
        if (request.path != "/search") return@StandInHost StandInResponse.json(404, """{"reason":"not found"}""")
        /**
         * Only exact keyword matches count, unlike the real free-text search over titles and
         * descriptions.
         */
        val words = request.query["q"].orEmpty().lowercase(Locale.ROOT).split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }.toSet()
        val pageSize = request.query["page_size"]?.toIntOrNull() ?: 100
        val hits = images
            .map { image -> image to (image.keywords.toSet() intersect words).size }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .take(pageSize)
            .map { (image, _) ->
                JSONObject()
                    .put("data", JSONArray().put(JSONObject()
                        .put("nasa_id", image.nasaId)
                        .put("title", image.title)
                        .put("center", image.center)
                        .put("photographer", image.photographer)
                        .put("media_type", "image")
                        .apply { if (image.copyright.isNotEmpty()) put("copyright", image.copyright) }))
                    .put("links", JSONArray().put(JSONObject()
                        .put("href", "https://images-assets.nasa.gov/image/${image.nasaId}/${image.nasaId}~thumb.png")
                        .put("rel", "preview")))
            }
        /**
         * The real answer's collection also carries metadata with total_hits and paging links,
         * which are left out here.
         */
        StandInResponse.json(200, JSONObject().put("collection", JSONObject().put("items", JSONArray(hits))).toString())
    }

    /** The image files: /image/<id>/<id>~thumb.png gives that placeholder's picture. */
    val assets = StandInHost { request ->
        val id = request.path.removePrefix("/image/").substringBefore('/')
        val image = images.firstOrNull { it.nasaId == id }
            ?: return@StandInHost StandInResponse.json(404, """{"reason":"not found"}""")
        StandInResponse(200, "image/png", placeholderPng(image.rgb))
    }

    /** A 64 × 48 PNG: a dark sky with a soft glow in the given colour at its centre. */
    fun placeholderPng(rgb: Int, width: Int = 64, height: Int = 48): ByteArray {
        val raw = ByteArrayOutputStream()
        for (y in 0 until height) {
            raw.write(0)
            for (x in 0 until width) {
                val dx = (x - width / 2.0) / width
                val dy = (y - height / 2.0) / height
                val glow = (1.0 - 4.0 * (dx * dx + dy * dy)).coerceIn(0.0, 1.0)
                for (shift in intArrayOf(16, 8, 0)) raw.write((8 + ((rgb shr shift) and 0xFF) * glow).toInt().coerceAtMost(255))
            }
        }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, body: ByteArray) {
            data.writeInt(body.size)
            val typed = type.toByteArray() + body
            data.write(typed)
            data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        chunk("IHDR", ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(width); writeInt(height); write(byteArrayOf(8, 2, 0, 0, 0)) } }.toByteArray())
        chunk("IDAT", ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> z.write(raw.toByteArray()) } }.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
