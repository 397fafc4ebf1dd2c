/*
 * Deletes the account through the repository on the IO dispatcher, then writes the outcome into
 * the shared Compose states.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("LongParameterList")
internal class RemoveAccountAndSignOut(
    private val accountRepository: UntamedAccountRepository,
    private val password: String,
    private val account: MutableState<CompanionAccount?>,
    private val accountScreen: MutableState<String>,
    private val syncFirstComplete: MutableState<Boolean>,
    private val accountMessage: MutableState<String?>,
    private val accountBusy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The account state is reset only after the removal returns without throwing, so a
            // failed deletion leaves the account and screen untouched.
            withContext(
                Dispatchers.IO,
                RemoveAccount(accountRepository, password)
            )
            account.value = null
            accountScreen.value = "profile"
            syncFirstComplete.value = false
            accountMessage.value = "Dein Konto und die zugehörigen serverseitigen Daten wurden gelöscht."
        } catch (exception: Exception) {
            // Shows the exception's own message, or the fixed fallback text when it has none.
            accountMessage.value = exception.message ?: "Konto konnte nicht gelöscht werden."
        } finally {
            // Runs on both success and failure, so the busy flag is cleared either way.
            accountBusy.value = false
        }
    }
}
