package de.lanveria.photocompanion

import kotlinx.coroutines.CoroutineScope

internal class MainActivityPhotoCompanionAppClosure10x1x1(
    private val syncMetadata: PhotoSyncMetadataStore,
    private val currentId: String
) : suspend (CoroutineScope) -> Boolean {
    /**
     * The scope is unused. The result only reports whether the first sync for currentId has
     * completed.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        syncMetadata.firstSyncComplete(currentId)
}
