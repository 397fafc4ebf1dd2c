package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import org.maplibre.android.geometry.LatLng

internal class ComputePlanningSunMoonPositions(
    private val date: LocalDate,
    private val timeOfDay: LocalTime,
    private val site: LatLng,
    private val zone: MutableState<ZoneId>,
) : suspend (CoroutineScope) -> Pair<CelestialPosition, CelestialPosition> {
    /**
     * Both bodies use the same local date-time and zone, so the pair is a single moment; e.g.
     * 2024-06-21 at 21:30 gives sun and moon for that instant.
     */
    override suspend fun invoke(scope: CoroutineScope): Pair<CelestialPosition, CelestialPosition> {
        val dateTime = date.atTime(timeOfDay)
        return AstronomyMath.position(CelestialBody.SUN, dateTime, site.latitude, site.longitude, zone.value) to
            AstronomyMath.position(CelestialBody.MOON, dateTime, site.latitude, site.longitude, zone.value)
    }
}
