/*
 * Saves username, location and about text through the repository on the IO dispatcher. It then
 * stores the returned account in shared state and shows the "profile" screen with a saved message.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UpdateAccountProfile(
    private val repository: UntamedAccountRepository,
    private val username: String,
    private val location: String,
    private val about: String,
    private val account: MutableState<CompanionAccount?>,
    private val accountScreen: MutableState<String>,
    private val accountMessage: MutableState<String?>,
    private val accountBusy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val updated = withContext(Dispatchers.IO) {
                repository.updateProfile(username, location, about)
            }
            // The state takes the repository's returned account, not the submitted fields.
            account.value = updated
            accountScreen.value = "profile"
            accountMessage.value = "Profil gespeichert."
        } catch (error: Exception) {
            // A failed save leaves the account and screen untouched and only sets the message,
            // with a fallback when the exception has none.
            accountMessage.value = error.message ?: "Profil konnte nicht gespeichert werden."
        } finally {
            accountBusy.value = false
        }
    }
}
