/*
 * Holds one planned photo shoot as an immutable record: its schedule, chosen spots and motifs,
 * camera and lens setup, capture mode and film, camera and motif coordinates with framing angles,
 * an optional celestial target, and ownership and sync fields. Only name must be supplied; id and
 * createdAt are generated at construction.
 */
package de.lanveria.photocompanion

import java.util.UUID

/**
 * Defaults are evaluated in parameter order, so primarySpotId takes the first of spotIds (null
 * when empty) and updatedAt copies createdAt. With copy(), old values become the defaults, so
 * copy(spotIds = listOf("b")) keeps the previous primarySpotId.
 */
data class PhotoProject(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val description: String = "",
    val plannedDate: String = "",
    val departureTime: String = "",
    val captureStartTime: String = "",
    val captureEndTime: String = "",
    val spotIds: List<String> = emptyList(),
    val primarySpotId: String? = spotIds.firstOrNull(),
    val motifs: Set<SpotMotif> = emptySet(),
    val cameraId: String? = null,
    val lensId: String? = null,
    val plannedFocalLengthMm: Double? = null,
    val captureMode: CaptureMode = CaptureMode.DIGITAL,
    val filmProfileId: String? = null,
    val loadedFilmId: String? = null,
    val notes: String = "",
    val status: ProjectStatus = ProjectStatus.PLANNED,
    val cameraLatitude: Double? = null,
    val cameraLongitude: Double? = null,
    val motifLatitude: Double? = null,
    val motifLongitude: Double? = null,
    val orientation: ImageOrientation = ImageOrientation.LANDSCAPE,
    val cameraAzimuthDegrees: Double = 0.0,
    val cameraTiltDegrees: Double = 0.0,
    val astronomyMode: String = "BOTH",
    val astronomyZoneId: String = "",
    val celestialTargetId: String? = null,
    val celestialTargetName: String? = null,
    val celestialRaHours: Double? = null,
    val celestialDecDegrees: Double? = null,
    val accessoryIds: Set<String> = emptySet(),
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
    val ownerUserId: String? = null,
    val remoteId: String? = null,
    val syncState: String = "local_only",
)
