package de.lanveria.photocompanion

import java.time.LocalTime
import java.time.ZonedDateTime

/**
 * Aggregated astronomy values for one calendar day.
 */
data class DailyAstronomy(
    val sunRise: LocalTime?,
    val sunSet: LocalTime?,
    val civilDawn: LocalTime?,
    val civilDusk: LocalTime?,
    val goldenMorningStart: LocalTime?,
    val goldenMorningEnd: LocalTime?,
    val goldenEveningStart: LocalTime?,
    val goldenEveningEnd: LocalTime?,
    val blueMorningStart: LocalTime?,
    val blueMorningEnd: LocalTime?,
    val blueEveningStart: LocalTime?,
    val blueEveningEnd: LocalTime?,
    val moonRise: LocalTime?,
    val moonSet: LocalTime?,
    val moonIllumination: Int,
    val moonPhase: String,
    val hasSunrise: Boolean,
    val hasMoonrise: Boolean,
    val moonRiseAt: ZonedDateTime? = null,
    val moonSetAt: ZonedDateTime? = null,
)
