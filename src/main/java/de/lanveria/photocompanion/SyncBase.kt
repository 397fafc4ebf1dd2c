/*
 * Holds a versioned payload plus an optional pending change and a conflicting remote copy.
 */
package de.lanveria.photocompanion

data class SyncBase(
    val version: Int,
    val payload: String,
    val pendingMutationId: String?,
    val pendingPayload: String?,
    val conflictRemote: String?,
)
