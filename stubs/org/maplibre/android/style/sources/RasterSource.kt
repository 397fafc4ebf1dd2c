// Stand-in of MapLibre's raster source classes (org.maplibre.android.style.sources), for builds
// without the MapLibre Android SDK: a source names its tile set; no tile is requested.
package org.maplibre.android.style.sources

open class Source(val id: String)

class TileSet(val tilejson: String, vararg tiles: String) {
    val tiles: List<String> = tiles.toList()
    var attribution: String? = null
    var maxZoom: Float = 22f
}

class RasterSource(id: String, val tileSet: TileSet, val tileSize: Int) : Source(id)
