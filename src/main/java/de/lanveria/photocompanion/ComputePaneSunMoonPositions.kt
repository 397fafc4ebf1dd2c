package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import org.maplibre.android.geometry.LatLng

internal class ComputePaneSunMoonPositions(
    private val effectiveDate: LocalDate,
    private val effectiveTime: LocalTime,
    private val site: LatLng,
    private val zone: MutableState<ZoneId>,
) : suspend (CoroutineScope) -> Pair<CelestialPosition, CelestialPosition> {
    override suspend fun invoke(scope: CoroutineScope): Pair<CelestialPosition, CelestialPosition> {
        // One local date-time serves both bodies, so sun and moon are computed for the same
        // instant.
        val time = effectiveDate.atTime(effectiveTime)
        val sun = AstronomyMath.position(
            CelestialBody.SUN,
            time,
            site.latitude,
            site.longitude,
            zone.value,
        )
        // Reads zone.value again; if the zone changes between the two calls, the pair can mix
        // zones.
        val moon = AstronomyMath.position(
            CelestialBody.MOON,
            time,
            site.latitude,
            site.longitude,
            zone.value,
        )
        // First is the sun, second the moon.
        return sun to moon
    }
}
