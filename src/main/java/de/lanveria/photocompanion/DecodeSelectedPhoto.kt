/*
 * Decodes a selected photo URI through decodePhoto capped at 2,200 and returns its nullable result
 * unchanged.
 */
package de.lanveria.photocompanion

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

fun decodeSelectedPhoto(context: Context, selectedUri: Uri?): Bitmap? =
    decodePhoto(context, selectedUri, maxSize = 2_200)
