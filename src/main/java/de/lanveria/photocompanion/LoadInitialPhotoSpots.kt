/*
 * Suspend loader that fetches the full list of photo spots from the spot store through allSpots.
 */
package de.lanveria.photocompanion

import kotlinx.coroutines.CoroutineScope

internal class LoadInitialPhotoSpots(
    private val spotStore: PhotoSpotStore,
) : suspend (CoroutineScope) -> List<PhotoSpot> {
    override suspend fun invoke(scope: CoroutineScope): List<PhotoSpot> {
        return spotStore.allSpots()
    }
}
