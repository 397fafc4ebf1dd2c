/*
 * Lists the selectable tile map layers. Each has a display label, a tile URL template with
 * {z}/{x}/{y} placeholders, the attribution text and credit page to show, and its highest zoom
 * level.
 */
package de.lanveria.photocompanion

internal enum class MapLayer(
    val label: String,
    val tiles: String,
    val attribution: String,
    val creditUrl: String,
    val maxZoom: Int
) {
    STANDARD(
        label = "Standardkarte",
        tiles = "https://tile.openstreetmap.org/{z}/{x}/{y}.png",
        attribution = "© OpenStreetMap contributors",
        creditUrl = "https://www.openstreetmap.org/copyright",
        maxZoom = 19
    ),
    /**
     * This layer stops at zoom 17, two levels below the standard layer.
     */
    TOPOGRAPHIC(
        label = "Gelände / Topografie",
        tiles = "https://tile.opentopomap.org/{z}/{x}/{y}.png",
        attribution = "© OpenStreetMap contributors · SRTM · © OpenTopoMap (CC-BY-SA 3.0)",
        creditUrl = "https://opentopomap.org/credits",
        maxZoom = 17
    )
}
