package de.lanveria.photocompanion

import android.graphics.Bitmap

/**
 * An image loaded from the NASA image search, with its credit and source page.
 */
internal data class LoadedNasaImage(
    val bitmap: Bitmap,
    val title: String,
    val credit: String,
    val pageUrl: String
)
