/*
 * Callback that gives setDeletingGear the shared state and a pair of the kind tag "accessory" and
 * the accessory's id.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState

class RequestAccessoryDeletion(
    private val accessory: PhotoAccessory,
    private val deletingGear: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() = setDeletingGear(deletingGear, "accessory" to accessory.id)
}
