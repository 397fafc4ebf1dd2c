/*
 * Records a field-of-view choice where camera, lens and focal length may each be null.
 */
package de.lanveria.photocompanion

data class FovSelection(val cameraId: String?, val lensId: String?, val focalLengthMm: Double?, val orientation: ImageOrientation)
