package de.lanveria.photocompanion

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeletePhotoSpotAndReload(
    private val photoSpots: SnapshotStateList<PhotoSpot>,
    private val spotImages: SnapshotStateList<PhotoSpotImage>,
    private val spotStore: PhotoSpotStore,
    private val spotId: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The delete finishes before reloading, so the reloaded lists no longer contain this spot
        // or its images.
        withContext(Dispatchers.IO) { spotStore.delete(spotId) }
        val reloadedSpots = withContext(Dispatchers.IO) { spotStore.allSpots() }
        photoSpots.clear()
        photoSpots.addAll(reloadedSpots)
        // Cleared before the IO load, so images are briefly empty while spots are already
        // refreshed.
        spotImages.clear()
        val reloadedImages = withContext(Dispatchers.IO) { spotStore.allImages() }
        spotImages.addAll(reloadedImages)
    }
}
