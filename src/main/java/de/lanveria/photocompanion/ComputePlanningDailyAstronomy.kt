package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import org.maplibre.android.geometry.LatLng

internal class ComputePlanningDailyAstronomy(
    private val date: LocalDate?,
    private val site: LatLng,
    private val zone: MutableState<ZoneId>,
) : suspend (CoroutineScope) -> DailyAstronomy {
    /**
     * date must be non-null when this runs; a null date throws NullPointerException. The zone is
     * read at call time, not when the closure was built.
     */
    override suspend fun invoke(scope: CoroutineScope): DailyAstronomy =
        AstronomyMath.daily(date!!, site.latitude, site.longitude, zone.value)
}
