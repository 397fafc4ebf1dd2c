/*
 * Saves a photo spot together with its photos on the IO dispatcher, then reloads the spot and
 * image lists shared with the UI. A toast reports how many photos failed. The list updates run in
 * the caller's context, between the separate IO reads.
 */
package de.lanveria.photocompanion

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SavePhotoSpotAndReload(
    private val photoSpots: SnapshotStateList<PhotoSpot>,
    private val spotImages: SnapshotStateList<PhotoSpotImage>,
    private val context: Context,
    private val spotStore: PhotoSpotStore,
    private val spot: PhotoSpot,
    private val photos: List<Uri>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Number of photos that could not be saved, filled in by the save step
        val failed = AtomicInteger(0)
        // The counter is handed to StorePhotoSpotAndPhotos and is read here only after that call
        // has returned.
        withContext(
            Dispatchers.IO,
            StorePhotoSpotAndPhotos(spotStore, spot, photos, failed)
        )

        val loadedSpots = withContext(Dispatchers.IO) { spotStore.allSpots() }
        // The spot list is replaced as a whole, and only after the new spots have been loaded.
        photoSpots.clear()
        photoSpots.addAll(loadedSpots)

        // The image list, unlike the spot list, is cleared before its reload, so it stays empty
        // while allImages runs.
        spotImages.clear()
        val loadedImages = withContext(Dispatchers.IO) { spotStore.allImages() }
        spotImages.addAll(loadedImages)

        // With no failed photo no toast is shown.
        if (failed.get() > 0) {
            // For example, with 2 failures the toast reads "2 Bild(er) konnten nicht gespeichert
            // werden.".
            Toast.makeText(
                context,
                "${failed.get()} Bild(er) konnten nicht gespeichert werden.",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
