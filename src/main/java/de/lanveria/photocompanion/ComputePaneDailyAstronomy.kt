package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import org.maplibre.android.geometry.LatLng

internal class ComputePaneDailyAstronomy(
    private val effectiveDate: LocalDate,
    private val site: LatLng,
    private val zone: MutableState<ZoneId>,
) : suspend (CoroutineScope) -> DailyAstronomy {
    /**
     * Reads the zone when the coroutine runs, not when the closure was built, so a later zone
     * change is seen.
     */
    override suspend fun invoke(scope: CoroutineScope): DailyAstronomy {
        val astronomyLatitude = site.latitude
        val astronomyLongitude = site.longitude
        val zoneId: ZoneId = zone.value
        // Daily figures depend on date, site and zone; any change to these needs a fresh run.
        return AstronomyMath.daily(
            effectiveDate,
            astronomyLatitude,
            astronomyLongitude,
            zoneId,
        )
    }
}
