/*
 * Decodes the input, applies the film look and writes a JPEG at quality 94 to the destination,
 * returning any error as a failed Result.
 */
package de.lanveria.photocompanion

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

internal fun savePickerResult(context: Context, input: Uri, film: AnalogCatalogFilm, destination: Uri): Result<Unit> {
    return runCatching {
        // Uses a larger cap than the selection decode (3,200 against 2,200).
        val original = decodePhoto(context, input, maxSize = 3_200) ?: error("Das ausgewählte Bild konnte nicht geöffnet werden.")
        // The nested finally blocks recycle both bitmaps even when writing fails.
        try {
            val output = createFilmLook(original, film)
            try {
                val stream = context.contentResolver.openOutputStream(destination)
                    ?: error("Die Zieldatei konnte nicht beschrieben werden.")
                // check turns a false compress result into a failure.
                stream.use { check(output.compress(Bitmap.CompressFormat.JPEG, 94, it)) }
            } finally {
                output.recycle()
            }
        } finally {
            original.recycle()
        }
    }
}
