/*
 * Uploads the chosen profile image on the IO dispatcher through UploadProfileImage, then stores
 * the returned account and a success message in Compose state. An exception leaves the account
 * state unchanged and shows its message or a fallback text. accountBusyState is cleared in every
 * case but never set here, so callers set it before launching this block.
 */
package de.lanveria.photocompanion

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UploadProfilePhotoAndUpdate(
    private val accountRepository: UntamedAccountRepository,
    private val uri: Uri,
    private val accountState: MutableState<CompanionAccount?>,
    private val accountMessageState: MutableState<String?>,
    private val accountBusyState: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val account = withContext(
                Dispatchers.IO,
                UploadProfileImage(accountRepository, uri)
            )
            accountState.value = account
            accountMessageState.value = "Dein Profilbild wurde aktualisiert."
        } catch (error: Exception) {
            accountMessageState.value = error.message ?: "Profilbild konnte nicht gespeichert werden."
        } finally {
            accountBusyState.value = false
        }
    }
}
