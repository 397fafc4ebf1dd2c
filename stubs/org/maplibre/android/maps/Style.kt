// Stand-in of MapLibre's Style (org.maplibre.android.maps.Style), for builds without the MapLibre
// Android SDK: the sources and layers a style is built from, kept by id. Nothing is rendered.
package org.maplibre.android.maps

import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

class Style internal constructor(val sources: List<Source>, val layers: List<Layer>) {
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    fun getSource(id: String): Source? = sources.firstOrNull { it.id == id }
    fun getLayer(id: String): Layer? = layers.firstOrNull { it.id == id }

    class Builder {
        private val sources = mutableListOf<Source>()
        private val layers = mutableListOf<Layer>()

        fun withSource(source: Source) = apply { sources += source }
        fun withLayer(layer: Layer) = apply { layers += layer }
        internal fun build() = Style(sources.toList(), layers.toList())
    }
}
