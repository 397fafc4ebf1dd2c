/*
 * Holds near, far and focus distances in meters and derives the spans between them.
 */
package de.lanveria.photocompanion

/**
 * Result of a depth-of-field calculation.
 */
data class DepthOfFieldResult(
    val nearMeters: Double,
    val farMeters: Double?,
    val focusMeters: Double,
) {
    /**
     * Null whenever farMeters is null, as is behindFocusMeters below.
     */
    val totalMeters: Double? get() = farMeters?.let { it - nearMeters }
    val beforeFocusMeters: Double get() = focusMeters - nearMeters
    val behindFocusMeters: Double? get() = farMeters?.let { it - focusMeters }
}
