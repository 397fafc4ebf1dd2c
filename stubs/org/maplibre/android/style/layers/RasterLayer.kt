// Stand-in of MapLibre's raster layer classes (org.maplibre.android.style.layers), for builds
// without the MapLibre Android SDK: a layer names the source it shows; nothing is drawn.
package org.maplibre.android.style.layers

open class Layer(val id: String)

class RasterLayer(id: String, val sourceId: String) : Layer(id)
