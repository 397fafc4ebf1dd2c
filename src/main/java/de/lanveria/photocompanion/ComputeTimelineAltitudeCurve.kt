package de.lanveria.photocompanion

import kotlinx.coroutines.CoroutineScope

internal class ComputeTimelineAltitudeCurve(
    private val state: AstronomyMapState,
) : suspend (CoroutineScope) -> List<CelestialAltitudeSample> {
    /**
     * The curve follows the date, site and zone held in state when this runs.
     */
    override suspend fun invoke(scope: CoroutineScope): List<CelestialAltitudeSample> = AstronomyMath.altitudeCurve(
        state.date,
        state.latitude,
        state.longitude,
        state.zone,
    )
}
