/*
 * Callback that gives setDeletingGear the shared state and a pair of "camera" and the camera's id.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState

class RequestCameraDeletion(
    private val camera: CameraProfile,
    private val deletingGear: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() = setDeletingGear(deletingGear, "camera" to camera.id)
}
