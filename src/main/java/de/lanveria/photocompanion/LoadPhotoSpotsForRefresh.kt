/*
 * Suspend loader that reads the whole spot list again from spotStore.allSpots each time it is
 * invoked.
 */
package de.lanveria.photocompanion

import kotlinx.coroutines.CoroutineScope

internal class LoadPhotoSpotsForRefresh(
    private val spotStore: PhotoSpotStore
) : suspend (CoroutineScope) -> List<PhotoSpot> {
    override suspend fun invoke(scope: CoroutineScope): List<PhotoSpot> = spotStore.allSpots()
}
