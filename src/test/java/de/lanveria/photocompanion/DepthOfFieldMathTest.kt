/*
 * Unit tests of calculateDepthOfField(focal mm, f-number, focus m, sensor width mm, sensor height
 * mm) and horizontalFieldOfViewDegrees(side mm, focal mm). Distances are in metres, and null
 * stands for "infinite" for the far limit or "invalid" for the whole result. The circle of
 * confusion is the sensor diagonal divided by 1500: for full frame, 43.27/1500 ≈ 0.0288 mm.
 */
package de.lanveria.photocompanion

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class DepthOfFieldMathTest {
    @Test
    fun nearAndFarLimitsOnFullFrame() {
        // 50 mm f/2.8 at 3 m, full frame: c = 43.27 mm / 1500.
        val result = calculateDepthOfField(50.0, 2.8, 3.0, 36.0, 24.0)!!
        // H ≈ 2500/(0.0288·2.8) + 50 mm ≈ 31.0 m, and the near limit is s·H/(H + s) ≈ 3·31/34 ≈
        // 2.74 m.
        assertEquals(2.74, result.nearMeters, 0.01)
        assertEquals(3.32, result.farMeters!!, 0.01)
        assertEquals(0.58, result.totalMeters!!, 0.01)
    }

    @Test
    fun farLimitBecomesInfiniteFromTheHyperfocalDistance() {
        // Hyperfocal distance H = f²/(c·N) + f ≈ 31.0 m for 50 mm at f/2.8.
        val before = calculateDepthOfField(50.0, 2.8, 30.0, 36.0, 24.0)!!
        assertNotNull(before.farMeters)
        // 31.1 m lies just past H, so the far limit becomes null, and the total with it.
        val at = calculateDepthOfField(50.0, 2.8, 31.1, 36.0, 24.0)!!
        assertNull(at.farMeters)
        assertNull(at.totalMeters)
        // At the hyperfocal distance the sharp zone starts at half of it.
        assertEquals(15.55, at.nearMeters, 0.05)
    }

    @Test
    fun rejectsFocusInsideFocalLengthAndInvalidInput() {
        // Returns null for a focus of 0.05 m, which equals the 50 mm focal length, as well as for
        // zero aperture, NaN focus or zero sensor width.
        assertNull(calculateDepthOfField(50.0, 2.8, 0.05, 36.0, 24.0))
        assertNull(calculateDepthOfField(50.0, 0.0, 3.0, 36.0, 24.0))
        assertNull(calculateDepthOfField(50.0, 2.8, Double.NaN, 36.0, 24.0))
        assertNull(calculateDepthOfField(50.0, 2.8, 3.0, 0.0, 24.0))
    }

    @Test
    fun angleOfViewAcrossOneSensorSide() {
        // 2·atan(18/50) ≈ 39.6°; across the full-frame diagonal at 24 mm the result is about 84°.
        assertEquals(39.6, horizontalFieldOfViewDegrees(36.0, 50.0)!!, 0.05)
        assertEquals(84.0, horizontalFieldOfViewDegrees(43.27, 24.0)!!, 0.1)
        assertNull(horizontalFieldOfViewDegrees(null, 50.0))
        assertNull(horizontalFieldOfViewDegrees(36.0, 0.0))
    }
}
