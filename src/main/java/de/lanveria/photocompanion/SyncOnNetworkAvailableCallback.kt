/*
 * Network callback whose onAvailable launches a sync in the given scope, guarded by the shared
 * syncBusy flag so that a network event arriving while a run is going does nothing. The run
 * executes RunSyncOnNetworkAvailable on the IO dispatcher, then rebuilds the notes list from the
 * bodies that LoadNotesAfterNetworkSync returns. Failures become a message in accountMessage.
 * syncBusy is released in finally, so a failed run does not block the next network event.
 */
package de.lanveria.photocompanion

import android.net.ConnectivityManager
import android.net.Network

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Starts an account sync and reloads the notebook notes whenever a network becomes available.
class SyncOnNetworkAvailableCallback internal constructor(
    private val scope: CoroutineScope,
    private val notes: SnapshotStateList<String>,
    private val syncBusy: MutableState<Boolean>,
    private val accountRepository: UntamedAccountRepository,
    private val currentAccount: CompanionAccount,
    private val projectStore: PhotoProjectStore,
    private val spotStore: PhotoSpotStore,
    private val notebookStore: PhotoNotebookStore,
    private val syncMetadata: PhotoSyncMetadataStore,
    private val accountMessage: MutableState<String?>
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        scope.launch {
            // No suspension point separates this check from the set below, so the flag is claimed
            // before any other work on this coroutine can interleave.
            if (syncBusy.value) return@launch
            syncBusy.value = true
            try {
                // RunSyncOnNetworkAvailable is passed as the withContext block, so the sync runs
                // off the caller's dispatcher and any exception it throws surfaces in the catch
                // below.
                withContext(
                    Dispatchers.IO,
                    RunSyncOnNetworkAvailable(
                        accountRepository,
                        currentAccount,
                        projectStore,
                        spotStore,
                        notebookStore,
                        syncMetadata
                    )
                )
                // The list stays empty while the notes load on IO. If that load throws, it is left
                // empty.
                notes.clear()
                notes += withContext(
                    Dispatchers.IO,
                    LoadNotesAfterNetworkSync(notebookStore)
                ).map { it.body }
            } catch (error: Exception) {
                // An exception without a message falls back to a fixed text saying the sync
                // continues once the connection is available.
                accountMessage.value =
                    error.message ?: "Synchronisierung wird fortgesetzt, sobald die Verbindung verfügbar ist."
            } finally {
                syncBusy.value = false
            }
        }
    }
}
