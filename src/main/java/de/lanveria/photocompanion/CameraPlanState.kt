/*
 * Holds one immutable snapshot of a camera plan: the chosen project, spot, camera and lens,
 * position, aim angles, accessories and planned schedule.
 */
package de.lanveria.photocompanion

/**
 * Every field has a default, so CameraPlanState() yields an empty plan: nulls, landscape, zero
 * angles, no accessories, blank strings.
 */
data class CameraPlanState(
    val projectId: String? = null,
    val spotId: String? = null,
    val cameraId: String? = null,
    val lensId: String? = null,
    val focalLengthMm: Double? = null,
    val orientation: ImageOrientation = ImageOrientation.LANDSCAPE,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val azimuthDegrees: Double = 0.0,
    val tiltDegrees: Double = 0.0,
    val accessoryIds: Set<String> = emptySet(),
    val settingPosition: Boolean = false,
    val adjustingDirection: Boolean = false,
    val plannedDate: String = "",
    val plannedTime: String = "",
    val fovDegrees: Double? = null,
    val spotFocusToken: String = ""
)
