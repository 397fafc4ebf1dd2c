/*
 * Converts camera settings to EV at ISO 100 and back, and formats values as German display
 * strings. solve subtracts correction and ND stops from ev100 and computes the exact missing
 * shutter time or aperture. It snaps that value to a grid spaced by stepEv and reports the
 * leftover in stops, where positive means more light. The formatters snap separately to their own
 * fixed marked scales.
 */
package de.lanveria.photocompanion

import java.util.Locale
import kotlin.math.abs
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

internal object ExposureMath {

    /**
     * Throws IllegalArgumentException unless all inputs are positive; f/8, 1/125 s, ISO 100 gives
     * log2(8000) ≈ 12.97.
     */
    fun ev100(aperture: Double, shutterSeconds: Double, iso: Int): Double {
        require(aperture > 0.0 && shutterSeconds > 0.0 && iso > 0)
        return log2(aperture * aperture / shutterSeconds) - log2(iso / 100.0)
    }

    fun solve(
        ev100: Double,
        correctionEv: Double,
        ndStops: Double,
        aperture: Double,
        shutterSeconds: Double,
        iso: Int,
        parameter: SolveParameter,
        stepEv: Double,
        maximumAperture: Double? = null,
    ): ExposureResult {
        // Scene EV after exposure correction and ND filter attenuation
        val scene = ev100 - correctionEv - ndStops
        return when (parameter) {
            SolveParameter.SHUTTER -> {
                // Scene 13, f/8, ISO 100 gives 1/128 s, which lies exactly on the stepEv 1 grid,
                // so the deviation is 0.
                val exact = aperture * aperture * 100.0 / (2.0.pow(scene) * iso)
                val snapped = exact.snap(shutterCandidates(stepEv), logarithmic = true)
                ExposureResult(aperture, snapped, iso, log2(snapped / exact))
            }
            SolveParameter.APERTURE -> {
                // Clamped so the square root stays at least 0.01 and the log in snap stays finite.
                val exact = sqrt((iso * shutterSeconds * 2.0.pow(scene) / 100.0).coerceAtLeast(1e-4))
                val snapped = exact.snap(apertureCandidates(stepEv, maximumAperture), logarithmic = true)
                // Doubled because light goes with the f-number squared; if maximumAperture leaves
                // no candidate, snap returns the exact value and the deviation is 0.
                ExposureResult(snapped, shutterSeconds, iso, -2.0 * log2(snapped / exact))
            }
        }
    }

    // Picks the nearest candidate (first one on ties); falls back to the value itself when there are none
    private fun Double.snap(candidates: List<Double>, logarithmic: Boolean): Double = candidates.minByOrNull {
        if (logarithmic) abs(log2(this.coerceAtLeast(1e-12) / it)) else abs(this - it)
    } ?: this

    /**
     * F-numbers rise by √2 per stop, hence the exponent k·step/2; step 1 yields 1, 1.41, 2 … 32.
     */
    private fun apertureCandidates(step: Double, maximumAperture: Double?): List<Double> = (-24..30)
        .map { 2.0.pow(it * step / 2.0) }
        .filter { it in 0.8..32.0 && (maximumAperture == null || it >= maximumAperture) }

    private fun shutterCandidates(step: Double): List<Double> = (-48..18)
        .map { 2.0.pow(it * step) }
        .filter { it in 1.0 / 16000.0..60.0 }

    fun formatShutter(seconds: Double): String {
        val standard = listOf(
            1.0/16000, 1.0/12800, 1.0/10000,
            1.0/8000, 1.0/6400, 1.0/5000, 1.0/4000, 1.0/3200,
            1.0/2500, 1.0/2000, 1.0/1600, 1.0/1250,
            1.0/1000, 1.0/800, 1.0/640, 1.0/500,
            1.0/400, 1.0/320, 1.0/250, 1.0/200,
            1.0/160, 1.0/125, 1.0/100, 1.0/80,
            1.0/60, 1.0/50, 1.0/40,
            1.0/30, 1.0/25, 1.0/20,
            1.0/15, 1.0/13, 1.0/10,
            1.0/8, 1.0/6, 1.0/5, 1.0/4,
            1.0/3, 1.0/2, 1.0, 1.3,
            1.6, 2.0, 2.5, 3.2, 4.0,
            5.0, 6.0, 8.0, 10.0,
            13.0, 15.0, 20.0, 25.0,
            30.0,
            40.0, 45.0, 50.0, 60.0,
        ).minByOrNull { abs(log2(seconds.coerceAtLeast(1e-12) / it)) } ?: seconds
        // Below 0.95 s the time is shown as a rounded reciprocal such as 1/125 s; otherwise it is
        // a trimmed German decimal, so 2.0 shows as 2 s and 1.3 as 1,3 s.
        return if (standard < 0.95) "1/${(1.0 / standard).roundToInt().coerceAtLeast(1)} s"
        else "${String.format(Locale.GERMANY, "%.1f", standard).trimEnd('0').trimEnd(',')} s"
    }

    fun formatAperture(value: Double): String {
        val marks = listOf(0.8,0.9,0.95,1.0,1.1,1.2,1.4,1.6,1.8,2.0,2.2,2.5,2.8,3.2,3.5,4.0,4.5,5.0,5.6,6.3,7.1,8.0,9.0,10.0,11.0,13.0,14.0,16.0,18.0,20.0,22.0,25.0,29.0,32.0)
        // Picks the nearest mark by log ratio, then trims: 2.8 gives f/2,8 and 8.0 gives f/8.
        return "f/${String.format(Locale.GERMANY, "%.2f", marks.minByOrNull { abs(log2(value.coerceAtLeast(0.1) / it)) } ?: value).trimEnd('0').trimEnd(',')}"
    }

    fun formatEv(value: Double): String = String.format(Locale.GERMANY, "%.1f EV", value)
}
