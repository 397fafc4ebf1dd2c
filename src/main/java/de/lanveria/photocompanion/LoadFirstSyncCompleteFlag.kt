/*
 * Suspend loader that asks the sync metadata store whether the first sync is complete for the id
 * fixed at construction.
 */
package de.lanveria.photocompanion

import kotlinx.coroutines.CoroutineScope

internal class LoadFirstSyncCompleteFlag(
    private val syncMetadata: PhotoSyncMetadataStore,
    private val currentId: String
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        syncMetadata.firstSyncComplete(currentId)
}
