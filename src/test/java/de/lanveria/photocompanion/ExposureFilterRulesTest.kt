/*
 * Unit tests of ExposureMath's EV, solving and formatting, plus the ND filter helpers. solve
 * returns a result whose solved value is snapped to the given stop step, together with
 * deviationEv, the gap the snap and any lens limit leave. Times up to 30 s print as fractions or
 * seconds, and longer ones as minutes, in German formatting.
 */
package de.lanveria.photocompanion

import kotlin.math.log2
import org.junit.Assert.assertEquals
import org.junit.Test

class ExposureFilterRulesTest {
    @Test
    fun ev100FollowsApertureTimeAndIso() {
        // EV100 = log2(N²/t) − log2(ISO/100): 64·125 = 8000, and doubling ISO takes away one stop.
        assertEquals(log2(8000.0), ExposureMath.ev100(8.0, 1.0 / 125, 100), 1e-9)
        assertEquals(log2(8000.0) - 1.0, ExposureMath.ev100(8.0, 1.0 / 125, 200), 1e-9)
    }

    @Test
    fun solvedTimeTakesNdStopsAndPrintsPastThirtySeconds() {
        // At EV 12 and f/8, t = 64/2¹² = 1/64 s.
        val plain = ExposureMath.solve(12.0, 0.0, 0.0, 8.0, 1.0 / 125, 100, SolveParameter.SHUTTER, 1.0 / 3.0)
        assertEquals(1.0 / 64, plain.shutterSeconds, 1e-9)
        // The exact 1/64 s is printed as the nominal 1/60 s.
        assertEquals("1/60 s", ExposureMath.formatShutter(plain.shutterSeconds))
        // Twelve ND stops ask for 64 s; in half stops the longest time is 2^5.5 ≈ 45 s.
        val nd = ExposureMath.solve(12.0, 0.0, 12.0, 8.0, 1.0 / 125, 100, SolveParameter.SHUTTER, 0.5)
        assertEquals(45.25, nd.shutterSeconds, 0.01)
        assertEquals("45 s", ExposureMath.formatShutter(nd.shutterSeconds))
        assertEquals("1/16000 s", ExposureMath.formatShutter(1.0 / 16000))
    }

    @Test
    fun solvedValuesSnapToTheStepAndTheLensLimit() {
        // 1/90 s lies 0.49 stops from 1/64 and 0.51 from 1/128, so the full stop is 1/64.
        val full = ExposureMath.solve(log2(64.0 * 90), 0.0, 0.0, 8.0, 1.0 / 125, 100, SolveParameter.SHUTTER, 1.0)
        assertEquals(1.0 / 64, full.shutterSeconds, 1e-9)
        // deviationEv is the signed gap between the exact time and the snapped one, here
        // log2(90/64) ≈ 0.49.
        assertEquals(log2(90.0 / 64), full.deviationEv, 1e-9)
        // A dark scene would need f/0.5; the lens opens only to f/2.8, so the result stays there,
        // underexposed.
        val dark = ExposureMath.solve(4.0, 0.0, 0.0, 8.0, 1.0 / 60, 100, SolveParameter.APERTURE, 1.0 / 3.0, maximumAperture = 2.8)
        assertEquals("f/2,8", ExposureMath.formatAperture(dark.aperture))
        // About 2·log2(2.8/0.52) ≈ 4.9 stops short, so the deviation is well below −3.
        assert(dark.deviationEv < -3.0)
        assertEquals("12,0 EV", ExposureMath.formatEv(12.0))
    }

    @Test
    fun ndFiltersStackToTheLongExposure() {
        // ND1024 gives log2(1024) = 10 stops, and a number of Stufen is taken directly as stops.
        assertEquals(10.0, ndStopsOf(PhotoAccessory(name = "Pro", specification = "ND1024"))!!, 1e-9)
        assertEquals(6.0, ndStopsOf(PhotoAccessory(name = "Big Stopper", specification = "6 Stufen"))!!, 1e-9)
        assertEquals(10.0, ndStopsOf(PhotoAccessory(name = "Haida NanoPro ND 3.0", specification = "10 Stufen"))!!, 1e-9)
        assertEquals(null, ndStopsOf(PhotoAccessory(name = "Verlauf weich")))
        // 1/125 s · 2¹⁰ = 8.192 s.
        assertEquals(8.192, filteredExposureSeconds(1.0 / 125, 10.0), 1e-9)
        // 128 s is shown as 2 min 8 s.
        assertEquals("2 min 8 s", formatLongExposure(128.0))
        assertEquals("10 Stufen · OD 3", NdPreset("ND1000", 10.0, 3.0).detail)
        assertEquals("0,9", formatFilterNumber(0.9))
    }
}
