/*
 * Periodic sync entry point. Each call builds a new PhotoCompanionSyncEngine from the account
 * repository, current account, the three content stores and the sync metadata, then returns that
 * engine's synchronize() report. No engine instance is kept between runs.
 */
package de.lanveria.photocompanion

import kotlinx.coroutines.CoroutineScope

internal class RunPeriodicSync(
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
