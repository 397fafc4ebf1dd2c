/*
 * Suspend block that hands the picked image URI to the account repository and returns the updated
 * account. It does not switch dispatcher itself.
 */
package de.lanveria.photocompanion

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

internal class UploadProfileImage(
    private val accountRepository: UntamedAccountRepository,
    private val uri: Uri,
) : suspend (CoroutineScope) -> CompanionAccount {
    /**
     * UploadProfilePhotoAndUpdate runs this on Dispatchers.IO.
     */
    override suspend fun invoke(scope: CoroutineScope): CompanionAccount {
        return accountRepository.uploadProfileImage(uri)
    }
}
