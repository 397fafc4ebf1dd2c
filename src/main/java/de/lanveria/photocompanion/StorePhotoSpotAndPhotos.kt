package de.lanveria.photocompanion

import android.net.Uri
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope

// Saves the spot and each photo; photos that fail to save are counted in failedPhotos.
internal class StorePhotoSpotAndPhotos(
    private val spotStore: PhotoSpotStore,
    private val spot: PhotoSpot,
    private val photos: List<Uri>,
    private val failedPhotos: AtomicInteger
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If the spot itself fails to save, the exception propagates and no photos are attempted.
        spotStore.save(spot)
        // Photos are saved one at a time in list order. A failure is counted, and the loop goes on
        // with the next uri.
        photos.forEach { uri ->
            runCatching { spotStore.savePhoto(spot.id, uri) }
                .onFailure { failedPhotos.incrementAndGet() }
        }
    }
}
