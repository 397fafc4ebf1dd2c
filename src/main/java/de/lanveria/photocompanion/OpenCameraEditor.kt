/*
 * Invoked as a click action, it hands its camera and draft state to setCameraDraft.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState

class OpenCameraEditor(
    private val camera: CameraProfile,
    private val cameraDraft: MutableState<CameraProfile?>,
) : () -> Unit {
    override fun invoke() = setCameraDraft(cameraDraft, camera)
}
