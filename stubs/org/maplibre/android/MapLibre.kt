// Stand-in of MapLibre's MapLibre entry point (org.maplibre.android.MapLibre), for builds without
// the MapLibre Android SDK: it only keeps the application context, nothing is downloaded.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        /**
         * A different application context replaces the kept instance here; MapLibre keeps its
         * first one.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance?.takeIf { it.context === context.applicationContext }
                ?: MapLibre(context.applicationContext).also { instance = it }
    }
}
