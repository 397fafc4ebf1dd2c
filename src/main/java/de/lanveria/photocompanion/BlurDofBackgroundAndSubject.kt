/*
 * Runs blurDofBitmap on two bitmaps, each with its own radius, and wraps both results as Compose
 * ImageBitmaps so the caller gets a single pair from one suspend call.
 */
package de.lanveria.photocompanion

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CoroutineScope

/** Blurs both DoF photos. Returns (blurredBackground, blurredSubject). */
internal class BlurDofBackgroundAndSubject(
    private val baseBackground: Bitmap,
    private val backgroundRadius: Int,
    private val baseSubject: Bitmap,
    private val subjectRadius: Int,
) : suspend (CoroutineScope) -> Pair<ImageBitmap, ImageBitmap> {
    /**
     * The background is blurred before the subject, and the pair keeps that order: background
     * first, subject second.
     */
    override suspend fun invoke(scope: CoroutineScope): Pair<ImageBitmap, ImageBitmap> =
        blurDofBitmap(baseBackground, backgroundRadius).asImageBitmap() to
                blurDofBitmap(baseSubject, subjectRadius).asImageBitmap()
}
