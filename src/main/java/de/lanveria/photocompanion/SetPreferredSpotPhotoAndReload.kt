/*
 * Runs as a suspend block that writes the preferred-image flag on the IO dispatcher and then
 * replaces the contents of the observed snapshot list with what the store now returns, so Compose
 * readers recompose.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Marks the chosen image as preferred, then reloads the image list from the store.
internal class SetPreferredSpotPhotoAndReload(
    private val spotImages: SnapshotStateList<PhotoSpotImage>,
    private val spotStore: PhotoSpotStore,
    private val imageId: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.IO) {
            spotStore.setPreferredPhoto(imageId)
        }
        // The list is cleared before the IO read, so observers can see it empty while allImages
        // runs.
        spotImages.clear()
        spotImages.addAll(withContext(Dispatchers.IO) {
            spotStore.allImages()
        })
    }
}
