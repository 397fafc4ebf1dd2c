/*
 * Sync trigger for when the network becomes available, with the same body as RunPeriodicSync.
 * Every invocation constructs a fresh PhotoCompanionSyncEngine from the account, store and
 * metadata dependencies held here, and returns the PhotoSyncReport from synchronize().
 */
package de.lanveria.photocompanion

import kotlinx.coroutines.CoroutineScope

internal class RunSyncOnNetworkAvailable(
    private val accountRepository: UntamedAccountRepository,
    private val currentAccount: CompanionAccount,
    private val projectStore: PhotoProjectStore,
    private val spotStore: PhotoSpotStore,
    private val notebookStore: PhotoNotebookStore,
    private val syncMetadata: PhotoSyncMetadataStore
) : suspend (CoroutineScope) -> PhotoSyncReport {
    override suspend fun invoke(scope: CoroutineScope): PhotoSyncReport =
        PhotoCompanionSyncEngine(
            accountRepository,
            currentAccount,
            projectStore,
            spotStore,
            notebookStore,
            syncMetadata
        ).synchronize()
}
