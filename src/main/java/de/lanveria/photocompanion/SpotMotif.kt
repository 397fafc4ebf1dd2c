/*
 * Defines the photo motifs a spot can carry, each with a German label and a symbol, and turns
 * stored constant names back into motifs.
 */
package de.lanveria.photocompanion

/**
 * Symbols are not unique (MILKY_WAY and NIGHT share one), so only the name identifies a motif.
 */
enum class SpotMotif(val label: String, val symbol: String) {
    SUNRISE("Sonnenaufgang", "☼"),
    SUNSET("Sonnenuntergang", "☀"),
    MOON("Mond", "☾"),
    STARS("Sternenhimmel / Astrofotografie", "✦"),
    MILKY_WAY("Milchstraße", "✧"),
    WILDLIFE("Tiere / Wildlife", "♧"),
    BIRDS("Vögel", "⌁"),
    LANDSCAPE("Landschaft", "△"),
    BRIDGE("Architektur", "⌂"),
    MACRO("Makro", "❋"),
    PLANTS("Pflanzen / Blumen", "❀"),
    WATERFALL("Wasser / Wasserfälle", "≋"),
    NIGHT("Nachtfotografie", "✧"),
    OTHER("Sonstiges", "＋");

    companion object {
        /**
         * Reads a comma-separated list of exact constant names; null gives an empty set, and
         * unknown, blank or space-padded pieces and duplicates are dropped, e.g. "MOON,FOO,
         * STARS,MOON" yields {MOON}.
         */
        fun parse(value: String?): Set<SpotMotif> = value
            .orEmpty()
            .split(',')
            .mapNotNull { name -> entries.firstOrNull { it.name == name } }
            .toSet()

        /**
         * Returns null for null or any name that does not match exactly.
         */
        fun fromStorage(value: String?): SpotMotif? = entries.firstOrNull { it.name == value }
    }
}
