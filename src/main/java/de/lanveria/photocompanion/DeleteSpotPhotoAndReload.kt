package de.lanveria.photocompanion

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Löscht ein Foto aus dem Speicher und lädt die Fotoliste anschließend neu.
 */
internal class DeleteSpotPhotoAndReload(
    private val spotImages: SnapshotStateList<PhotoSpotImage>,
    private val spotStore: PhotoSpotStore,
    private val imageId: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any exception from deletePhoto leaves this function before the reload, so the shown list
        // stays unchanged.
        withContext(Dispatchers.IO) { spotStore.deletePhoto(imageId) }
        spotImages.clear()
        spotImages.addAll(withContext(Dispatchers.IO) { spotStore.allImages() })
    }
}
