/*
 * Suspend loader that returns the repository's current account, or null when currentAccount
 * returns null.
 */
package de.lanveria.photocompanion

import kotlinx.coroutines.CoroutineScope

internal class LoadCurrentAccount(
    private val accountRepository: UntamedAccountRepository,
) : suspend (CoroutineScope) -> CompanionAccount? {
    override suspend fun invoke(scope: CoroutineScope): CompanionAccount? {
        return accountRepository.currentAccount()
    }
}
