/*
 * Suspend loader that returns the spot image records the spot store gives back from allImages.
 */
package de.lanveria.photocompanion

import kotlinx.coroutines.CoroutineScope

internal class LoadInitialSpotImages(
    private val spotStore: PhotoSpotStore,
) : suspend (CoroutineScope) -> List<PhotoSpotImage> {
    override suspend fun invoke(scope: CoroutineScope): List<PhotoSpotImage> {
        return spotStore.allImages()
    }
}
