package de.lanveria.photocompanion

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Speichert die ausgewählten Fotos zu [spotId] und lädt anschließend die vollständige
 * Foto-Liste aus dem Speicher neu.
 */
internal class AddSpotPhotosAndReload(
    private val uris: List<Uri>,
    private val spotImages: SnapshotStateList<PhotoSpotImage>,
    private val context: Context,
    private val spotStore: PhotoSpotStore,
    private val spotId: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * A failing photo does not stop the loop; the remaining URIs are still saved and only the
     * number of failures is reported.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        var failed = 0
        uris.forEach { uri ->
            try {
                withContext(Dispatchers.IO) { spotStore.savePhoto(spotId, uri) }
            } catch (e: Exception) {
                failed++
            }
        }
        // Komplette Liste neu aus dem Speicher laden.
        spotImages.clear()
        // The list is rebuilt from allImages() instead of appending, so it also contains photos of
        // other spots and every photo that did save.
        spotImages.addAll(withContext(Dispatchers.IO) { spotStore.allImages() })
        if (failed > 0) {
            // Shown only when at least one save threw; with three URIs and one failure the message
            // names 1.
            Toast.makeText(context, "$failed Bild(er) konnten nicht gespeichert werden.", Toast.LENGTH_LONG).show()
        }
    }
}
