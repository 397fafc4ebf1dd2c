/*
 * Registers a new account through the repository and reports the result through shared Compose
 * state. On success it stores the returned account, shows the "profile" screen and sets a
 * confirmation message. On failure it only sets an error message.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RegisterAccount(
    private val repository: UntamedAccountRepository,
    private val email: String,
    private val password: String,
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
            // The repository call runs on the IO dispatcher, and the state writes after it happen
            // back on the caller's context.
            val signedIn = withContext(Dispatchers.IO) {
                repository.register(email, password, username, location, about)
            }
            account.value = signedIn
            accountScreen.value = "profile"
            accountMessage.value = "Mit deinem Untamed-Nature-Konto angemeldet."
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            accountMessage.value = error.message ?: "Registrierung fehlgeschlagen."
        } finally {
            accountBusy.value = false
        }
    }
}
