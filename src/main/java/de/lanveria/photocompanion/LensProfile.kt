/*
 * Models a lens with generated id and timestamps, plus two labels recomputed on every read: one
 * naming the lens, one giving its focal length.
 */
package de.lanveria.photocompanion

import java.util.UUID

data class LensProfile(
    val id: String = UUID.randomUUID().toString(),
    val manufacturer: String,
    val model: String,
    val kind: LensKind,
    val minimumFocalLengthMm: Double,
    val maximumFocalLengthMm: Double,
    val maximumAperture: Double,
    val mount: String = "",
    val filterDiameterMm: Double? = null,
    val displayName: String = "",
    val compatibleCameraIds: Set<String> = emptySet(),
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
    val ownerUserId: String? = null,
    val remoteId: String? = null,
    val syncState: String = "local_only"
) {
    /**
     * A blank display name falls back to manufacturer and model joined by a space, skipping blank
     * parts, so a lens with only a model shows just the model.
     */
    val title: String
        get() = displayName.ifBlank { listOf(manufacturer, model).filter { it.isNotBlank() }.joinToString(" ") }

    val focalRangeLabel: String
        get() = buildString {
            // Only zoom lenses show both bounds as minimum–maximum; any other kind shows the
            // minimum alone and ignores the maximum.
            if (kind == LensKind.ZOOM) {
                append(minimumFocalLengthMm.prettyMm())
                append("–")
                append(maximumFocalLengthMm.prettyMm())
            } else {
                append(minimumFocalLengthMm.prettyMm())
            }
            append(" mm")
        }
}
