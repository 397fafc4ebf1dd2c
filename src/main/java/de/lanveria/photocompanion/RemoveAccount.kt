/*
 * Deletes the account with the given password; it sets no state and lets any failure propagate.
 */
package de.lanveria.photocompanion

import kotlinx.coroutines.CoroutineScope

internal class RemoveAccount(
    private val repository: UntamedAccountRepository,
    private val password: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.deleteAccount(password)
    }
}
