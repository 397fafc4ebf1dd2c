package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState

class PhotoProjectScreensPhotoProjectHubClosure5x17x1x2x2x1(
    private val accessory: PhotoAccessory,
    private val accessoryDraft: MutableState<PhotoAccessory?>,
) : () -> Unit {
    /**
     * Puts this accessory into the accessory draft state for editing.
     */
    override fun invoke() = setAccessoryDraft(accessoryDraft, accessory)
}
