/*
 * Signs in with email and password and updates state the same way registration does: account,
 * "profile" screen and message on success, only the error message on failure.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SignIn(
    private val repository: UntamedAccountRepository,
    private val email: String,
    private val password: String,
    private val account: MutableState<CompanionAccount?>,
    private val accountScreen: MutableState<String>,
    private val accountMessage: MutableState<String?>,
    private val accountBusy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The SignInAccount object is the block that runs on the IO dispatcher, and its result
            // becomes the signed-in account.
            val signedIn = withContext(
                Dispatchers.IO,
                SignInAccount(repository, email, password),
            )
            account.value = signedIn
            accountScreen.value = "profile"
            accountMessage.value = "Mit deinem Untamed-Nature-Konto angemeldet."
        } catch (error: Exception) {
            accountMessage.value = error.message ?: "Die Anmeldung ist fehlgeschlagen."
        } finally {
            // Runs after success or failure, so the busy flag always ends false.
            accountBusy.value = false
        }
    }
}
