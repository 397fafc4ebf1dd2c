package de.lanveria.photocompanion

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.maplibre.android.geometry.LatLng

/**
 * Wraps any angle into [0, 360).
 */
fun normalizeAzimuth(degrees: Double): Double = ((degrees % 360.0) + 360.0) % 360.0

/**
 * Initial great-circle bearing from the first point to the second, in degrees [0, 360) from north.
 */
fun bearingBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val startLat = Math.toRadians(lat1)
    val endLat = Math.toRadians(lat2)
    val deltaLng = Math.toRadians(lon2 - lon1)
    val y = sin(deltaLng) * cos(endLat)
    val x = cos(startLat) * sin(endLat) - sin(startLat) * cos(endLat) * cos(deltaLng)
    // atan2 returns (−180°, 180°], so wrapping turns westerly bearings into 180…360. Coincident
    // points give atan2(0, 0) = 0, which reads as due north.
    return normalizeAzimuth(Math.toDegrees(atan2(y, x)))
}

/**
 * Same as the coordinate form, for two map points.
 */
fun bearingBetween(from: LatLng, to: LatLng): Double =
    bearingBetween(from.latitude, from.longitude, to.latitude, to.longitude)

/**
 * Point reached on a sphere of the mean earth radius when travelling distanceMeters from the start
 * along the given bearing.
 */
fun destination(
    latitude: Double,
    longitude: Double,
    bearingDegrees: Double,
    distanceMeters: Double,
): LatLng {
    // Mean earth radius in metres. At this radius 1 km of travel is about 0.009° of arc.
    val earthRadius = 6_371_000.0
    val angularDistance = distanceMeters / earthRadius
    val bearing = Math.toRadians(bearingDegrees)
    val startLat = Math.toRadians(latitude)
    val startLng = Math.toRadians(longitude)
    val endLat = asin(
        sin(startLat) * cos(angularDistance) +
            cos(startLat) * sin(angularDistance) * cos(bearing)
    )
    val endLng = startLng + atan2(
        sin(bearing) * sin(angularDistance) * cos(startLat),
        cos(angularDistance) - sin(startLat) * sin(endLat),
    )
    // Adding 540 before the modulo keeps the longitude in [−180, 180) for any end longitude above
    // −540°. For example, 190° becomes −170° and −190° becomes 170°.
    return LatLng(
        Math.toDegrees(endLat),
        ((Math.toDegrees(endLng) + 540.0) % 360.0) - 180.0,
    )
}

/**
 * German compass abbreviation (eight points) of the azimuth.
 */
val CelestialPosition.cardinalDirection: String
    get() = listOf("N", "NO", "O", "SO", "S", "SW", "W", "NW")[((normalizeAzimuth(azimuth) + 22.5) / 45.0).toInt() % 8]

/**
 * Sun, moon, planet and star positions for an observer, from mean orbital elements with the main
 * perturbations (about one arc minute for the sun, a few for the moon and planets). Times are local
 * wall-clock times in the given zone; azimuth is in degrees from north, clockwise, and altitude is
 * the geometric (unrefracted) altitude, topocentric for the moon.
 */
object AstronomyMath {
    /** Sun or moon centre at sunrise/moonrise: refraction plus the mean semidiameter. */
    private const val HORIZON = -0.833
    /**
     * Sun altitudes in degrees. CIVIL bounds civil twilight, BLUE_GOLDEN splits blue from golden
     * hour, and golden hour ends at GOLDEN_TOP.
     */
    private const val CIVIL = -6.0
    private const val BLUE_GOLDEN = -4.0
    private const val GOLDEN_TOP = 6.0
    /**
     * Coarse scan step of crossings. An excursion across a threshold that starts and ends within
     * one step falls between two samples and is not seen.
     */
    private const val SCAN_STEP_SECONDS = 600L

    /**
     * These are the ids planetOrbit handles; any other id in targetPosition is treated as a fixed
     * star. planetOrbit's else branch computes the last orbit, so ids must reach it only through
     * this set.
     */
    private val PLANETS = setOf("MERCURY", "VENUS", "MARS", "JUPITER", "SATURN", "URANUS", "NEPTUNE")

    /**
     * Topocentric azimuth and altitude of the sun or the moon at a local time in zone.
     */
    fun position(
        body: CelestialBody,
        dateTime: LocalDateTime,
        latitude: Double,
        longitude: Double,
        zone: ZoneId,
    ): CelestialPosition = positionAt(body, dayNumber(dateTime.atZone(zone).toInstant()), latitude, longitude)

    /**
     * Azimuth and altitude of a catalogue target. A J2000 right ascension/declination is precessed to
     * the date; the ids of the moon and the planets ("MOON", "MERCURY" … "NEPTUNE") are computed from
     * their orbits instead, and their given coordinates are not used.
     */
    fun targetPosition(
        id: String,
        raHours: Double,
        decDegrees: Double,
        dateTime: LocalDateTime,
        latitude: Double,
        longitude: Double,
        zone: ZoneId,
    ): CelestialPosition {
        val d = dayNumber(dateTime.atZone(zone).toInstant())
        // Trimmed and upper-cased, so " moon " or "Mars" also match.
        val key = id.trim().uppercase()
        if (key == "MOON") return positionAt(CelestialBody.MOON, d, latitude, longitude)
        if (key in PLANETS) {
            val (x, y, z) = planetGeocentric(key, d)
            // No parallax here: planet distances are in AU, and horizontal() assumes earth radii
            // when it subtracts the observer.
            return horizontal(equatorial(x, y, z, d), d, latitude, longitude, parallax = false)
        }
        // J2000 equatorial → J2000 ecliptic, precession in longitude, → equatorial of date.
        val ra = Math.toRadians(raHours * 15.0)
        val dec = Math.toRadians(decDegrees)
        // J2000 obliquity, equal to obliquity(0).
        val ecl0 = Math.toRadians(23.4393)
        val xe = cos(ra) * cos(dec)
        val ye = sin(ra) * cos(dec)
        val ze = sin(dec)
        // Precession adds 3.82394e-5° per day to the ecliptic longitude, about 1.4° per 36 525
        // days. The ecliptic latitude is kept as in J2000.
        val lon = atan2(ye * cos(ecl0) + ze * sin(ecl0), xe) + Math.toRadians(3.82394e-5 * d)
        // Clamped so that rounding just past ±1 can't make asin return NaN.
        val lat = asin((-ye * sin(ecl0) + ze * cos(ecl0)).coerceIn(-1.0, 1.0))
        val x = cos(lon) * cos(lat)
        val y = sin(lon) * cos(lat)
        return horizontal(equatorial(x, y, sin(lat), d), d, latitude, longitude, parallax = false)
    }

    /**
     * The day's sun and moon times in zone. Golden hour is the sun between −4° and +6°, blue hour
     * between −6° and −4°. moonRise/moonSet are the moon's rise and set on this date; moonRiseAt is
     * this date's moonrise or else the next one, and moonSetAt the set that follows it (both may fall
     * on the next day). Illumination and phase are taken at local noon; a principal phase (Neumond,
     * Erstes Viertel, Vollmond, Letztes Viertel) is named on the date it happens.
     */
    fun daily(date: LocalDate, latitude: Double, longitude: Double, zone: ZoneId): DailyAstronomy {
        val start = date.atStartOfDay(zone).toInstant()
        val end = date.plusDays(1).atStartOfDay(zone).toInstant()
        val sunAltitude = { t: Instant -> positionAt(CelestialBody.SUN, dayNumber(t), latitude, longitude).altitude }
        val moonAltitude = { t: Instant -> positionAt(CelestialBody.MOON, dayNumber(t), latitude, longitude).altitude }
        // Returns the first crossing in the requested direction within the day. It is null when
        // the sun never crosses that altitude, as on polar days and nights.
        fun sunEvent(threshold: Double, rising: Boolean): LocalTime? =
            crossings(start, end, threshold, sunAltitude).firstOrNull { it.second == rising }?.first?.let { localTime(it, zone) }

        // The moon is scanned over 48 hours so that moonRiseAt and moonSetAt can fall on the next
        // day. moonRise and moonSet keep only events before end.
        val moonEvents = crossings(start, start.plus(48, ChronoUnit.HOURS), HORIZON, moonAltitude)
        val moonRise = moonEvents.firstOrNull { it.second && it.first < end }?.first
        val moonSet = moonEvents.firstOrNull { !it.second && it.first < end }?.first
        val moonRiseAt = moonEvents.firstOrNull { it.second }?.first
        // This is the first set after moonRiseAt; when there is no rise in the 48 hours, it is the
        // first set at all.
        val moonSetAt = moonEvents.firstOrNull { !it.second && (moonRiseAt == null || it.first > moonRiseAt) }?.first

        // Illumination is rounded to whole percent, so a fraction of 0.495 gives 50.
        val noon = dayNumber(date.atTime(12, 0).atZone(zone).toInstant())
        val sunRise = sunEvent(HORIZON, true)
        val civilDawn = sunEvent(CIVIL, true)
        val civilDusk = sunEvent(CIVIL, false)
        // The −4° crossing is shared. Rising through it ends the morning blue hour and starts
        // golden hour; setting through it ends evening golden hour and starts blue hour. Civil
        // dawn and dusk bound the blue hours on the outside.
        val blueMorningEnd = sunEvent(BLUE_GOLDEN, true)
        val goldenEveningEnd = sunEvent(BLUE_GOLDEN, false)
        return DailyAstronomy(
            sunRise = sunRise,
            sunSet = sunEvent(HORIZON, false),
            civilDawn = civilDawn,
            civilDusk = civilDusk,
            goldenMorningStart = blueMorningEnd,
            goldenMorningEnd = sunEvent(GOLDEN_TOP, true),
            goldenEveningStart = sunEvent(GOLDEN_TOP, false),
            goldenEveningEnd = goldenEveningEnd,
            blueMorningStart = civilDawn,
            blueMorningEnd = blueMorningEnd,
            blueEveningStart = goldenEveningEnd,
            blueEveningEnd = civilDusk,
            moonRise = moonRise?.let { localTime(it, zone) },
            moonSet = moonSet?.let { localTime(it, zone) },
            moonIllumination = Math.round(moonIlluminatedFraction(noon) * 100.0).toInt(),
            moonPhase = moonPhaseName(dayNumber(start), dayNumber(end), noon),
            hasSunrise = sunRise != null,
            hasMoonrise = moonRise != null,
            moonRiseAt = moonRiseAt?.let { ZonedDateTime.ofInstant(it, zone) },
            moonSetAt = moonSetAt?.let { ZonedDateTime.ofInstant(it, zone) },
        )
    }

    /**
     * One sample per minute of the timeline, 0 … 1440 (the last is 00:00 of the next day), with the
     * sun's and the moon's altitude at that local time.
     */
    fun altitudeCurve(date: LocalDate, latitude: Double, longitude: Double, zone: ZoneId): List<CelestialAltitudeSample> {
        val midnight = date.atStartOfDay()
        // Samples are local wall-clock minutes. On a clock-change day the 1441 samples still span
        // one local day, so they cover 23 or 25 hours of real time; a minute inside a
        // spring-forward gap is moved later by the gap's length.
        return (0..24 * 60).map { minute ->
            val d = dayNumber(midnight.plusMinutes(minute.toLong()).atZone(zone).toInstant())
            CelestialAltitudeSample(
                minuteOfDay = minute,
                sunAltitude = positionAt(CelestialBody.SUN, d, latitude, longitude).altitude,
                moonAltitude = positionAt(CelestialBody.MOON, d, latitude, longitude).altitude,
            )
        }
    }

    /** Days since 2000 Jan 0.0 UT, the epoch of the orbital elements below. */
    private fun dayNumber(instant: Instant): Double = instant.epochSecond / 86_400.0 + instant.nano / 8.64e13 - 10_956.0

    /**
     * Seconds are cut, not rounded, so 06:12:59.9 becomes 06:12:59.
     */
    private fun localTime(instant: Instant, zone: ZoneId): LocalTime =
        instant.atZone(zone).toLocalTime().truncatedTo(ChronoUnit.SECONDS)

    /** Mean obliquity of the ecliptic, radians. */
    private fun obliquity(d: Double): Double = Math.toRadians(23.4393 - 3.563e-7 * d)

    /**
     * The earth's orbit as seen from the earth, giving the sun's geocentric position. Node and
     * inclination are 0, so z is always 0, and a is 1 AU.
     */
    private fun sunOrbit(d: Double) = Orbit(
        node = 0.0,
        inclination = 0.0,
        perihelion = 282.9404 + 4.70935e-5 * d,
        a = 1.0,
        eccentricity = 0.016709 - 1.151e-9 * d,
        meanAnomaly = 356.0470 + 0.9856002585 * d,
    )

    /** The moon's mean orbit around the earth; a is in earth radii. */
    private fun moonOrbit(d: Double) = Orbit(
        node = 125.1228 - 0.0529538083 * d,
        inclination = 5.1454,
        perihelion = 318.0634 + 0.1643573223 * d,
        a = 60.2666,
        eccentricity = 0.054900,
        meanAnomaly = 115.3654 + 13.0649929509 * d,
    )

    /** Heliocentric orbits of the planets, ecliptic and equinox of date; a is in AU. */
    private fun planetOrbit(id: String, d: Double): Orbit = when (id) {
        "MERCURY" -> Orbit(48.3313 + 3.24587e-5 * d, 7.0047 + 5.00e-8 * d, 29.1241 + 1.01444e-5 * d, 0.387098, 0.205635 + 5.59e-10 * d, 168.6562 + 4.0923344368 * d)
        "VENUS" -> Orbit(76.6799 + 2.46590e-5 * d, 3.3946 + 2.75e-8 * d, 54.8910 + 1.38374e-5 * d, 0.723330, 0.006773 - 1.302e-9 * d, 48.0052 + 1.6021302244 * d)
        "MARS" -> Orbit(49.5574 + 2.11081e-5 * d, 1.8497 - 1.78e-8 * d, 286.5016 + 2.92961e-5 * d, 1.523688, 0.093405 + 2.516e-9 * d, 18.6021 + 0.5240207766 * d)
        "JUPITER" -> Orbit(100.4542 + 2.76854e-5 * d, 1.3030 - 1.557e-7 * d, 273.8777 + 1.64505e-5 * d, 5.20256, 0.048498 + 4.469e-9 * d, 19.8950 + 0.0830853001 * d)
        "SATURN" -> Orbit(113.6634 + 2.38980e-5 * d, 2.4886 - 1.081e-7 * d, 339.3939 + 2.97661e-5 * d, 9.55475, 0.055546 - 9.499e-9 * d, 316.9670 + 0.0334442282 * d)
        "URANUS" -> Orbit(74.0005 + 1.3978e-5 * d, 0.7733 + 1.9e-8 * d, 96.6612 + 3.0565e-5 * d, 19.18171 - 1.55e-8 * d, 0.047318 + 7.45e-9 * d, 142.5905 + 0.011725806 * d)
        else -> Orbit(131.7806 + 3.0173e-5 * d, 1.7700 - 2.55e-7 * d, 272.8461 - 6.027e-6 * d, 30.05826 + 3.313e-8 * d, 0.008606 + 2.15e-9 * d, 260.2471 + 0.005995147 * d)
    }

    /** Ecliptic rectangular position in the orbit's plane of reference, in the unit of a. */
    private fun Orbit.rectangular(): Triple<Double, Double, Double> {
        // Normalised first, so the starting guess and the Newton steps work on M in [0, 2π)
        // however large d grows.
        val m = Math.toRadians(normalizeAzimuth(meanAnomaly))
        // Starting guess for Kepler's equation E − e·sin E = M, correct to second order in e.
        var e = m + eccentricity * sin(m) * (1.0 + eccentricity * cos(m))
        // Six Newton steps, which is ample even for Mercury's e of about 0.2056.
        repeat(6) { e -= (e - eccentricity * sin(e) - m) / (1.0 - eccentricity * cos(e)) }
        val xv = a * (cos(e) - eccentricity)
        val yv = a * sqrt(1.0 - eccentricity * eccentricity) * sin(e)
        val r = sqrt(xv * xv + yv * yv)
        // True anomaly plus the perihelion angle gives the angle from the ascending node within
        // the orbit plane.
        val u = atan2(yv, xv) + Math.toRadians(perihelion)
        val n = Math.toRadians(node)
        val i = Math.toRadians(inclination)
        return Triple(
            r * (cos(n) * cos(u) - sin(n) * sin(u) * cos(i)),
            r * (sin(n) * cos(u) + cos(n) * sin(u) * cos(i)),
            r * sin(u) * sin(i),
        )
    }

    /** Geocentric ecliptic longitude, latitude (radians) and distance (earth radii) of the moon. */
    private fun moonEcliptic(d: Double): Triple<Double, Double, Double> {
        val orbit = moonOrbit(d)
        val (x, y, z) = orbit.rectangular()
        val sun = sunOrbit(d)
        // ms and mm are the sun's and moon's mean anomalies, and ls and lm their mean longitudes.
        // dd is the mean elongation and f the argument of latitude; these feed the periodic terms
        // below, which are in degrees and added in radians.
        val ms = Math.toRadians(sun.meanAnomaly)
        val mm = Math.toRadians(orbit.meanAnomaly)
        val ls = ms + Math.toRadians(sun.perihelion)
        val lm = mm + Math.toRadians(orbit.perihelion + orbit.node)
        val dd = lm - ls
        val f = lm - Math.toRadians(orbit.node)
        val lon = atan2(y, x) + Math.toRadians(
            -1.274 * sin(mm - 2 * dd) + 0.658 * sin(2 * dd) - 0.186 * sin(ms) -
                0.059 * sin(2 * mm - 2 * dd) - 0.057 * sin(mm - 2 * dd + ms) + 0.053 * sin(mm + 2 * dd) +
                0.046 * sin(2 * dd - ms) + 0.041 * sin(mm - ms) - 0.035 * sin(dd) -
                0.031 * sin(mm + ms) - 0.015 * sin(2 * f - 2 * dd) + 0.011 * sin(mm - 4 * dd)
        )
        val lat = atan2(z, sqrt(x * x + y * y)) + Math.toRadians(
            -0.173 * sin(f - 2 * dd) - 0.055 * sin(mm - f - 2 * dd) - 0.046 * sin(mm + f - 2 * dd) +
                0.033 * sin(f + 2 * dd) + 0.017 * sin(2 * mm + f)
        )
        // Distance corrections are in earth radii, the same unit as a.
        val r = sqrt(x * x + y * y + z * z) - 0.58 * cos(mm - 2 * dd) - 0.46 * cos(2 * dd)
        return Triple(lon, lat, r)
    }

    /** Geocentric ecliptic rectangular position of a planet in AU, with the largest perturbations. */
    private fun planetGeocentric(id: String, d: Double): Triple<Double, Double, Double> {
        val (xh, yh, zh) = planetOrbit(id, d).rectangular()
        var lon = atan2(yh, xh)
        var lat = atan2(zh, sqrt(xh * xh + yh * yh))
        val r = sqrt(xh * xh + yh * yh + zh * zh)
        fun s(deg: Double) = sin(Math.toRadians(deg))
        fun c(deg: Double) = cos(Math.toRadians(deg))
        // Mean anomalies in degrees for the perturbation terms; s and c convert to radians
        // themselves. They are computed for every planet, including those that don't use them.
        val dj = planetOrbit("JUPITER", d).meanAnomaly
        val dsat = planetOrbit("SATURN", d).meanAnomaly
        val du = planetOrbit("URANUS", d).meanAnomaly
        // Only Jupiter, Saturn and Uranus get corrections; the other planets keep the plain orbit.
        when (id) {
            "JUPITER" -> lon += Math.toRadians(
                -0.332 * s(2 * dj - 5 * dsat - 67.6) - 0.056 * s(2 * dj - 2 * dsat + 21) + 0.042 * s(3 * dj - 5 * dsat + 21) -
                    0.036 * s(dj - 2 * dsat) + 0.022 * c(dj - dsat) + 0.023 * s(2 * dj - 3 * dsat + 52) - 0.016 * s(dj - 5 * dsat - 69)
            )
            "SATURN" -> {
                lon += Math.toRadians(
                    0.812 * s(2 * dj - 5 * dsat - 67.6) - 0.229 * c(2 * dj - 4 * dsat - 2) + 0.119 * s(dj - 2 * dsat - 3) +
                        0.046 * s(2 * dj - 6 * dsat - 69) + 0.014 * s(dj - 3 * dsat + 32)
                )
                lat += Math.toRadians(-0.020 * c(2 * dj - 4 * dsat - 2) + 0.018 * s(2 * dj - 6 * dsat - 49))
            }
            "URANUS" -> lon += Math.toRadians(0.040 * s(dsat - 2 * du + 6) + 0.035 * s(dsat - 3 * du + 33) - 0.015 * s(dj - du + 20))
        }
        // The sun's geocentric vector is minus the earth's heliocentric one, so adding it turns
        // heliocentric into geocentric. Its z is 0.
        val (xs, ys, _) = sunOrbit(d).rectangular()
        return Triple(r * cos(lon) * cos(lat) + xs, r * sin(lon) * cos(lat) + ys, r * sin(lat))
    }

    /** Ecliptic rectangular → equatorial rectangular of date. */
    private fun equatorial(x: Double, y: Double, z: Double, d: Double): Triple<Double, Double, Double> {
        val ecl = obliquity(d)
        return Triple(x, y * cos(ecl) - z * sin(ecl), y * sin(ecl) + z * cos(ecl))
    }

    private fun positionAt(body: CelestialBody, d: Double, latitude: Double, longitude: Double): CelestialPosition =
        when (body) {
            CelestialBody.SUN -> {
                val (x, y, z) = sunOrbit(d).rectangular()
                horizontal(equatorial(x, y, z, d), d, latitude, longitude, parallax = false)
            }
            CelestialBody.MOON -> {
                val (lon, lat, r) = moonEcliptic(d)
                val eq = equatorial(r * cos(lon) * cos(lat), r * sin(lon) * cos(lat), r * sin(lat), d)
                horizontal(eq, d, latitude, longitude, parallax = true)
            }
        }

    /**
     * Equatorial rectangular position of date → azimuth/altitude. With parallax the position is in
     * earth radii and is taken from the observer on the (flattened) earth instead of its centre.
     */
    private fun horizontal(
        equatorial: Triple<Double, Double, Double>,
        d: Double,
        latitude: Double,
        longitude: Double,
        parallax: Boolean,
    ): CelestialPosition {
        var (x, y, z) = equatorial
        // Local sidereal time in degrees. d − 1.5 counts days from 2000 Jan 1.5 UT, and the
        // east-positive longitude is added.
        val siderealTime = Math.toRadians(normalizeAzimuth(280.46061837 + 360.98564736629 * (d - 1.5) + longitude))
        val lat = Math.toRadians(latitude)
        if (parallax) {
            // Geocentric latitude and distance from the centre on the flattened earth. At 45° the
            // latitude drops by 0.1924° and rho is 0.99833; at the equator rho is 1.0.
            val geocentricLat = lat - Math.toRadians(0.1924 * sin(2 * lat))
            val rho = 0.99833 + 0.00167 * cos(2 * lat)
            // Subtracts the observer's vector in the same equatorial frame. This only holds for
            // positions in earth radii, so it is applied only to the moon.
            x -= rho * cos(geocentricLat) * cos(siderealTime)
            y -= rho * cos(geocentricLat) * sin(siderealTime)
            z -= rho * sin(geocentricLat)
        }
        val ra = atan2(y, x)
        val dec = atan2(z, sqrt(x * x + y * y))
        val hourAngle = siderealTime - ra
        // xh points south, so atan2(yh, xh) is the azimuth from south. Adding 180° below turns it
        // into the azimuth from north, clockwise.
        val xh = cos(hourAngle) * cos(dec) * sin(lat) - sin(dec) * cos(lat)
        val yh = sin(hourAngle) * cos(dec)
        val zh = cos(hourAngle) * cos(dec) * cos(lat) + sin(dec) * sin(lat)
        return CelestialPosition(
            azimuth = normalizeAzimuth(Math.toDegrees(atan2(yh, xh)) + 180.0),
            altitude = Math.toDegrees(asin(zh.coerceIn(-1.0, 1.0))),
        )
    }

    /**
     * Times in [from, to) where altitude crosses threshold, each with true when rising. Scanned in
     * ten-minute steps, then narrowed to well under a second.
     */
    private fun crossings(from: Instant, to: Instant, threshold: Double, altitude: (Instant) -> Double): List<Pair<Instant, Boolean>> {
        val events = mutableListOf<Pair<Instant, Boolean>>()
        var t0 = from
        // An altitude exactly on the threshold counts as above.
        var above0 = altitude(t0) >= threshold
        while (t0 < to) {
            // The last step may sample past to; any crossing found there is dropped below.
            val t1 = t0.plusSeconds(SCAN_STEP_SECONDS)
            val above1 = altitude(t1) >= threshold
            if (above1 != above0) {
                var lo = t0
                var hi = t1
                // Twelve halvings shrink the 600 s bracket to about 146 ms.
                repeat(12) {
                    val mid = lo.plusMillis(Duration.between(lo, hi).toMillis() / 2)
                    // lo always stays on the starting side and hi on the new side.
                    if ((altitude(mid) >= threshold) == above0) lo = mid else hi = mid
                }
                // hi, the first instant known to be on the new side, is reported. A crossing at or
                // after to is left for the next interval.
                if (hi < to) events += hi to above1
            }
            t0 = t1
            above0 = above1
        }
        return events
    }

    /** Moon minus sun ecliptic longitude, degrees [0, 360): 0 new, 90 first quarter, 180 full. */
    private fun elongation(d: Double): Double {
        val (x, y, _) = sunOrbit(d).rectangular()
        return normalizeAzimuth(Math.toDegrees(moonEcliptic(d).first - atan2(y, x)))
    }

    private fun moonIlluminatedFraction(d: Double): Double {
        val (lon, lat, r) = moonEcliptic(d)
        val (x, y, _) = sunOrbit(d).rectangular()
        val sunDistance = sqrt(x * x + y * y) * 23_455.0 // AU in earth radii
        // psi is the angle between the moon and the sun as seen from the earth.
        val psi = acos((cos(lat) * cos(lon - atan2(y, x))).coerceIn(-1.0, 1.0))
        // Phase angle at the moon between the earth and the sun: near 0 at full moon and near 180°
        // at new moon.
        val phaseAngle = atan2(sunDistance * sin(psi), r - sunDistance * cos(psi))
        // (1 + cos i) / 2 gives 1.0 at a phase angle of 0, 0.5 at 90° and 0 at 180°.
        return (1.0 + cos(phaseAngle)) / 2.0
    }

    /** German phase name; a principal phase whose moment lies in [start, end) wins. */
    private fun moonPhaseName(start: Double, end: Double, noon: Double): String {
        val from = elongation(start)
        // How far the elongation advances over the day, about 12–13°.
        val span = normalizeAzimuth(elongation(end) - from)
        val principal = listOf(0.0 to "Neumond", 90.0 to "Erstes Viertel", 180.0 to "Vollmond", 270.0 to "Letztes Viertel")
            .firstOrNull { normalizeAzimuth(it.first - from) < span }
        if (principal != null) return principal.second
        // With no principal phase today, the noon elongation picks the quarter.
        val age = elongation(noon)
        return when {
            age < 90.0 -> "Zunehmende Sichel"
            age < 180.0 -> "Zunehmender Mond"
            age < 270.0 -> "Abnehmender Mond"
            else -> "Abnehmende Sichel"
        }
    }
}
