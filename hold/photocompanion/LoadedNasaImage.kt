package de.lanveria.photocompanion

import android.graphics.Bitmap

/**
 * Private to this file, so only code declared in this same file can build or read it.
 */
private data class LoadedNasaImage(
    val bitmap: Bitmap,
    val title: String,
    val credit: String,
    val pageUrl: String
)
