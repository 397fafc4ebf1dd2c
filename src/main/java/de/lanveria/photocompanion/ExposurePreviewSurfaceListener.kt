package de.lanveria.photocompanion

import android.graphics.SurfaceTexture
import android.view.TextureView

/**
 * Starts the camera preview once the texture exists and stops it when the texture is destroyed.
 */
class ExposurePreviewSurfaceListener internal constructor(
    private val controller: Camera2ExposureController,
    private val view: TextureView
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        controller.start(view)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        controller.stopPreview()
        // Returning true lets the view release the surface texture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
}
