// Stand-in of the Nominatim place search (nominatim.openstreetmap.org/search), for runs and tests
// only, not a copy of the service: it matches the query against the small place list in
// places.json (beside this file) and answers in Nominatim's JSON form (an array of places with
// "lat" and "lon" as strings and "display_name"), at most "limit" entries.
package de.lanveria.photocompanion.standin

import java.io.File
import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

object PlaceSearchStandIn : StandInHost {
    private const val PLACE_FILE = "stubs/de/lanveria/photocompanion/standin/places.json"

    private val places: List<JSONObject> by lazy {
        val json = PlaceSearchStandIn::class.java.getResourceAsStream("places.json")?.use { it.readBytes().decodeToString() }
            ?: File(PLACE_FILE).readText()
        val array = JSONArray(json)
        List(array.length()) { array.getJSONObject(it) }
    }

    override fun handle(request: StandInRequest): StandInResponse {
        if (request.path.trimEnd('/') != "/search") return StandInResponse.json(404, """{"error":"Unable to find page"}""")
        val words = fold(request.query["q"].orEmpty()).split(' ', ',').filter { it.isNotBlank() }
        val limit = request.query["limit"]?.toIntOrNull()?.coerceIn(1, 40) ?: 10
        // Every word of the query must occur in the place's name or address; the best matches are
        // those whose own name starts with the query.
        val matches = if (words.isEmpty()) emptyList() else places
            .filter { place -> words.all { word -> fold(place.optString("display_name")).contains(word) } }
            .sortedByDescending { fold(it.optString("name")).startsWith(words.first()) }
            .take(limit)
        val answer = JSONArray()
        matches.forEach { place ->
            answer.put(JSONObject(place.toString()).put("importance", 0.5).put("licence", "Stand-in data"))
        }
        return StandInResponse.json(200, answer.toString())
    }

    /** Lower case without accents, so "munchen" finds "München". */
    private fun fold(text: String): String =
        Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
}
