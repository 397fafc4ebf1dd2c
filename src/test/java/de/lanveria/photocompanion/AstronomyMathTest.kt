/*
 * Checks AstronomyMath against almanac figures and well-known sky events: sun and twilight times,
 * the sun's position at noon, polar day and night, moon phase and moon set, a total solar eclipse,
 * a star and a planet conjunction. Every call takes latitude, longitude and a ZoneId, and the
 * tests compare the returned times in that zone. Times are compared with a tolerance of a few
 * minutes. Alignments are measured with separation, the angle on the sky between two horizon
 * positions. The file ends with checks of the bearingBetween and destination helpers on known
 * routes.
 */
package de.lanveria.photocompanion

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Checked against published almanac figures and well-known sky events. */
class AstronomyMathTest {
    private val london = ZoneId.of("Europe/London")

    /**
     * The tolerance applies on both sides of the expected time. A null actual fails through the !!
     * rather than with the assertion message.
     */
    private fun assertNear(expected: LocalTime, actual: LocalTime?, minutes: Long = 2) =
        assertTrue("$actual vs $expected", Duration.between(expected, actual!!).abs() <= Duration.ofMinutes(minutes))

    /**
     * Uses the spherical law of cosines on azimuth and altitude. Example: two points on the
     * horizon at azimuth 90° and 180° give acos(0) = 90°.
     */
    private fun separation(a: CelestialPosition, b: CelestialPosition): Double {
        val (a1, h1) = Math.toRadians(a.azimuth) to Math.toRadians(a.altitude)
        val (a2, h2) = Math.toRadians(b.azimuth) to Math.toRadians(b.altitude)
        return Math.toDegrees(acos(sin(h1) * sin(h2) + cos(h1) * cos(h2) * cos(a1 - a2)))
    }

    @Test
    fun sunTimesAndNoonAltitudeInLondonAtTheSolstice() {
        val day = LocalDate.of(2024, 6, 21)
        val daily = AstronomyMath.daily(day, 51.5074, -0.1278, london)
        // Almanac: sunrise 04:43, sunset 21:21 (BST).
        assertNear(LocalTime.of(4, 43), daily.sunRise)
        assertNear(LocalTime.of(21, 21), daily.sunSet)
        assertTrue(daily.hasSunrise)
        // Morning events must come in this order: civil dawn, then the start of the golden hour,
        // then sunrise.
        assertTrue(daily.civilDawn!! < daily.goldenMorningStart && daily.goldenMorningStart!! < daily.sunRise)
        // The evening blue hour is expected to end exactly at civil dusk.
        assertEquals(daily.civilDusk, daily.blueEveningEnd)
        // Solar noon about 13:02 BST: altitude 90° − latitude + 23.44°, due south.
        val noon = AstronomyMath.position(CelestialBody.SUN, day.atTime(13, 2), 51.5074, -0.1278, london)
        // 90 − 51.5074 + 23.44 = 61.93°, with 0.2° allowed for refraction and the exact
        // declination.
        assertEquals(61.93, noon.altitude, 0.2)
        assertEquals(180.0, noon.azimuth, 1.0)
        assertEquals("S", noon.cardinalDirection)
        val curve = AstronomyMath.altitudeCurve(day, 51.5074, -0.1278, london)
        // 1441 samples is one per minute from 0 to 1440, which counts both midnights.
        assertEquals(1441, curve.size)
        // Minute 782 is 13:02, the expected solar noon, with ten minutes allowed either way.
        assertEquals(782.0, curve.maxBy { it.sunAltitude }.minuteOfDay.toDouble(), 10.0)
    }

    @Test
    fun polarDayAndNightHaveNoSunrise() {
        val oslo = ZoneId.of("Europe/Oslo")
        // At 69.65°N in midsummer the sun never sets. So hasSunrise is false and there is no
        // sunrise and no civil dusk.
        val midsummer = AstronomyMath.daily(LocalDate.of(2024, 6, 21), 69.65, 18.96, oslo)
        assertFalse(midsummer.hasSunrise)
        assertNull(midsummer.sunRise)
        assertNull(midsummer.civilDusk)
        val midwinter = AstronomyMath.daily(LocalDate.of(2024, 12, 21), 69.65, 18.96, oslo)
        assertFalse(midwinter.hasSunrise)
        // In midwinter the sun stays below the horizon all day but rises above civil depth around
        // noon, so a civil dawn still exists.
        assertNotNull("civil twilight at noon", midwinter.civilDawn)
    }

    @Test
    fun moonPhasesOnKnownDates() {
        // Full moon 18 Sep 2024 02:34 UTC (partial lunar eclipse).
        val full = AstronomyMath.daily(LocalDate.of(2024, 9, 18), 52.52, 13.405, ZoneId.of("Europe/Berlin"))
        assertEquals("Vollmond", full.moonPhase)
        assertTrue(full.moonIllumination >= 99)
        // The full moon rises in the evening and sets the next morning.
        assertEquals(LocalDate.of(2024, 9, 19), full.moonSetAt!!.toLocalDate())
        // New moon 8 Apr 2024: total solar eclipse, in Dallas around 13:42 CDT.
        val chicago = ZoneId.of("America/Chicago")
        val eclipse = LocalDateTime.of(2024, 4, 8, 13, 42)
        val sun = AstronomyMath.position(CelestialBody.SUN, eclipse, 32.7767, -96.797, chicago)
        val moon = AstronomyMath.position(CelestialBody.MOON, eclipse, 32.7767, -96.797, chicago)
        // At totality the centres of the sun and moon must lie within 0.2° of each other.
        assertTrue("${separation(sun, moon)}", separation(sun, moon) < 0.2)
        val new = AstronomyMath.daily(LocalDate.of(2024, 4, 8), 32.7767, -96.797, chicago)
        assertEquals("Neumond", new.moonPhase)
        assertEquals(0, new.moonIllumination)
    }

    @Test
    fun starsAndPlanets() {
        val berlin = ZoneId.of("Europe/Berlin")
        val evening = LocalDateTime.of(2020, 12, 21, 17, 30)
        // Polaris stands at about the observer's latitude, in the north.
        val polaris = AstronomyMath.targetPosition("HIP11767", 2.5303, 89.2641, evening, 52.52, 13.405, berlin)
        // A star this close to the celestial pole stands at about the observer's latitude.
        assertEquals(52.52, polaris.altitude, 1.0)
        assertEquals("N", polaris.cardinalDirection)
        // Great conjunction: Jupiter and Saturn 0.1° apart, low in the south-west.
        val jupiter = AstronomyMath.targetPosition("JUPITER", 0.0, 0.0, evening, 52.52, 13.405, berlin)
        // Planets are found by name in any letter case; the coordinates 0.0 passed for them are
        // not checked.
        val saturn = AstronomyMath.targetPosition("saturn", 0.0, 0.0, evening, 52.52, 13.405, berlin)
        assertTrue("${separation(jupiter, saturn)}", separation(jupiter, saturn) < 0.25)
        assertEquals("SW", jupiter.cardinalDirection)
    }

    @Test
    fun bearingAndDestinationBetweenKnownPoints() {
        // Land's End → John o' Groats: initial bearing 009°07′11″.
        assertEquals(9.1198, bearingBetween(50.0664, -5.7147, 58.6439, -3.0700), 0.01)
        // The LatLng overload: due west along the equator must give exactly 270°.
        assertEquals(270.0, bearingBetween(org.maplibre.android.geometry.LatLng(0.0, 10.0), org.maplibre.android.geometry.LatLng(0.0, 0.0)), 1e-9)
        // 124.8 km on 096°01′18″ from 53°19′14″N 001°43′47″W reaches 53°11′18″N 000°08′00″E.
        val end = destination(53.3206, -1.7297, 96.0217, 124_800.0)
        assertEquals(53.1883, end.latitude, 0.005)
        assertEquals(0.1333, end.longitude, 0.005)
    }
}
