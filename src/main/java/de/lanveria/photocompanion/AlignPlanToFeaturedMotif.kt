package de.lanveria.photocompanion

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

internal class AlignPlanToFeaturedMotif(
    private val target: AstroTarget,
    private val date: LocalDate,
    private val time: LocalTime,
    private val latitude: Double,
    private val longitude: Double,
    private val zone: ZoneId,
    private val onAlign: (AstroTarget, LocalDate, LocalTime, ZoneId, Double, Double, CelestialPosition) -> Unit
) : () -> Unit {
    /**
     * Position is computed at click time from the captured date, time and site, so it matches what
     * onAlign receives.
     */
    override operator fun invoke() {
        // Argument order differs from the constructor: zone comes before latitude and longitude.
        onAlign(
            target,
            date,
            time,
            zone,
            latitude,
            longitude,
            AstronomyMath.targetPosition(target.id, target.raHours, target.decDegrees, date.atTime(time), latitude, longitude, zone)
        )
    }
}
