/*
 * Runs one full synchronisation on the IO dispatcher through a new PhotoCompanionSyncEngine, then
 * refreshes the UI state. The notes are rebuilt from the notebook store, syncFirstComplete is
 * reread for the current account, and accountMessage reports the engine's counts. Any exception
 * replaces that report with its message or a fallback text. syncBusy is cleared in finally but
 * never set here, so the caller must set it before launching this block.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("LongParameterList")
internal class SyncWithCloudAndReloadNotes(
    private val notes: SnapshotStateList<String>,
    private val accountRepository: UntamedAccountRepository,
    private val currentAccount: CompanionAccount,
    private val projectStore: PhotoProjectStore,
    private val spotStore: PhotoSpotStore,
    private val notebookStore: PhotoNotebookStore,
    private val syncMetadata: PhotoSyncMetadataStore,
    private val syncFirstComplete: MutableState<Boolean>,
    private val accountMessage: MutableState<String?>,
    private val syncBusy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val report = withContext(Dispatchers.IO) {
                PhotoCompanionSyncEngine(
                    accountRepository,
                    currentAccount,
                    projectStore,
                    spotStore,
                    notebookStore,
                    syncMetadata
                ).synchronize()
            }
            notes.clear()
            // Only the store read runs on IO. Mapping each note to its body happens back on the
            // caller's context.
            notes += withContext(Dispatchers.IO) { notebookStore.allNotes() }.map(NotebookNote::body)
            // Read back from the metadata store rather than assumed true, so the flag reflects
            // what the engine recorded for this account.
            syncFirstComplete.value = withContext(Dispatchers.IO) {
                syncMetadata.firstSyncComplete(currentAccount.id)
            }
            // For a report with uploaded 3, downloaded 1, assetsTransferred 1 and conflicts 0, the
            // text ends "3 übertragen, 1 geladen, 1 Bilder. Konflikte: 0."
            accountMessage.value = "Synchronisierung abgeschlossen: ${report.uploaded} übertragen, ${report.downloaded} geladen, ${report.assetsTransferred} Bilder. Konflikte: ${report.conflicts}."
        } catch (exception: Exception) {
            accountMessage.value = exception.message ?: "Synchronisierung fehlgeschlagen. Deine lokalen Daten bleiben erhalten."
        } finally {
            syncBusy.value = false
        }
    }
}
