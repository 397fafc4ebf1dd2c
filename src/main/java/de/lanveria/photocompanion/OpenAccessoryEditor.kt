/*
 * A click action that puts its accessory into the draft state through setAccessoryDraft.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState

class OpenAccessoryEditor(
    private val accessory: PhotoAccessory,
    private val accessoryDraft: MutableState<PhotoAccessory?>,
) : () -> Unit {
    override fun invoke() = setAccessoryDraft(accessoryDraft, accessory)
}
