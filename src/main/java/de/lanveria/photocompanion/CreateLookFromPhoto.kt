/*
 * Thin wrapper that applies the given film's look to a bitmap through createFilmLook.
 */
package de.lanveria.photocompanion

import android.graphics.Bitmap

internal fun createLookFromPhoto(bitmap: Bitmap, film: AnalogCatalogFilm): Bitmap =
    createFilmLook(bitmap, film)
