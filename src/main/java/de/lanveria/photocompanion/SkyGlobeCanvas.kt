/*
 * Draws an interactive star chart in Compose. A bundled table of bright stars and their connecting
 * edges, plus catalog objects near the view centre, are projected through a SkyProjection built
 * from the SkyGlobeState centre and field of view. The result is painted onto a Canvas as a
 * coordinate grid, lines, dots, labels and a crosshair on the selected target. Pointer input and
 * the reset button both act on that same state, and the remembered projection and nearby-object
 * list are rebuilt when centre or field of view change. Stars and targets store right ascension in
 * hours but the state uses degrees, so every projection call multiplies hours by 15.
 */
package de.lanveria.photocompanion

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Each entry holds name, right ascension in hours, declination in degrees, visual magnitude and a
 * constellation abbreviation; names must stay unique because they key the offset map used for
 * edges and labels.
 */
private val brightStars = listOf(
    SkyStar("Sirius", 6.7525, -16.7161, -1.46, "CMa"),
    SkyStar("Canopus", 6.3992, -52.6957, -0.74, "Car"),
    SkyStar("Arcturus", 14.2610, 19.1824, -0.05, "Boo"),
    SkyStar("Vega", 18.6156, 38.7837, 0.03, "Lyr"),
    SkyStar("Capella", 5.2782, 45.9980, 0.08, "Aur"),
    SkyStar("Rigel", 5.2423, -8.2016, 0.13, "Ori"),
    SkyStar("Procyon", 7.6550, 5.2250, 0.34, "CMi"),
    SkyStar("Betelgeuse", 5.9195, 7.4071, 0.42, "Ori"),
    SkyStar("Achernar", 1.6286, -57.2368, 0.46, "Eri"),
    SkyStar("Hadar", 14.0637, -60.3730, 0.61, "Cen"),
    SkyStar("Altair", 19.8464, 8.8683, 0.77, "Aql"),
    SkyStar("Acrux", 12.4433, -63.0991, 0.76, "Cru"),
    SkyStar("Aldebaran", 4.5987, 16.5093, 0.85, "Tau"),
    SkyStar("Antares", 16.4901, -26.4319, 0.91, "Sco"),
    SkyStar("Spica", 13.4199, -11.1614, 0.98, "Vir"),
    SkyStar("Pollux", 7.7553, 28.0262, 1.14, "Gem"),
    SkyStar("Fomalhaut", 22.9608, -29.6222, 1.16, "PsA"),
    SkyStar("Deneb", 20.6905, 45.2803, 1.25, "Cyg"),
    SkyStar("Mimosa", 12.7953, -59.6888, 1.25, "Cru"),
    SkyStar("Regulus", 10.1395, 11.9672, 1.35, "Leo"),
    SkyStar("Adhara", 6.9771, -28.9721, 1.50, "CMa"),
    SkyStar("Castor", 7.5767, 31.8883, 1.58, "Gem"),
    SkyStar("Gacrux", 12.5194, -57.1132, 1.63, "Cru"),
    SkyStar("Shaula", 17.5601, -37.1038, 1.63, "Sco"),
    SkyStar("Bellatrix", 5.4189, 6.3497, 1.64, "Ori"),
    SkyStar("Elnath", 5.4382, 28.6075, 1.65, "Tau"),
    SkyStar("Miaplacidus", 9.2200, -69.7172, 1.67, "Car"),
    SkyStar("Alnilam", 5.6036, -1.2019, 1.69, "Ori"),
    SkyStar("Alnitak", 5.6793, -1.9426, 1.74, "Ori"),
    SkyStar("Alioth", 12.9005, 55.9598, 1.77, "UMa"),
    SkyStar("Dubhe", 11.0621, 61.7508, 1.79, "UMa"),
    SkyStar("Kaus Australis", 18.4029, -34.3846, 1.79, "Sgr"),
    SkyStar("Mirfak", 3.4054, 49.8612, 1.79, "Per"),
    SkyStar("Wezen", 7.1399, -26.3932, 1.84, "CMa"),
    SkyStar("Alkaid", 13.7923, 49.3133, 1.86, "UMa"),
    SkyStar("Polaris", 2.5303, 89.2641, 1.98, "UMi"),
    SkyStar("Nunki", 18.9211, -26.2967, 2.05, "Sgr"),
    SkyStar("Saiph", 5.7959, -9.6696, 2.06, "Ori"),
    SkyStar("Deneb Kaitos", 0.7265, -17.9866, 2.04, "Cet"),
    SkyStar("Alpheratz", 0.1398, 29.0904, 2.06, "And"),
    SkyStar("Denebola", 11.8177, 14.5720, 2.13, "Leo"),
    SkyStar("Sadr", 20.3705, 40.2567, 2.23, "Cyg"),
    SkyStar("Alphecca", 15.5781, 26.7147, 2.23, "CrB"),
    SkyStar("Schedar", 0.6751, 56.5373, 2.24, "Cas"),
    SkyStar("Mizar", 13.3987, 54.9254, 2.27, "UMa"),
    SkyStar("Caph", 0.1529, 59.1502, 2.27, "Cas"),
    SkyStar("Merak", 11.0307, 56.3824, 2.37, "UMa"),
    SkyStar("Scheat", 23.0629, 28.0828, 2.42, "Peg"),
    SkyStar("Phecda", 11.8972, 53.6948, 2.44, "UMa"),
    SkyStar("Gamma Cas", 0.9451, 60.7167, 2.47, "Cas"),
    SkyStar("Markab", 23.0793, 15.2053, 2.49, "Peg"),
    SkyStar("Ruchbah", 1.4303, 60.2353, 2.68, "Cas"),
    SkyStar("Tarazed", 19.7700, 10.6100, 2.72, "Aql"),
    SkyStar("Algenib", 0.2206, 15.1836, 2.83, "Peg"),
    SkyStar("Mintaka", 5.5334, -0.2991, 2.23, "Ori"),
    SkyStar("Megrez", 12.2571, 57.0326, 3.31, "UMa"),
    SkyStar("Segin", 1.9066, 63.6701, 3.37, "Cas"),
    SkyStar("Albireo", 19.5120, 27.9597, 3.10, "Cyg"),
    SkyStar("Enif", 21.7364, 9.8750, 2.40, "Peg"),
    SkyStar("Mirach", 1.1622, 35.6206, 2.06, "And"),
    SkyStar("Almach", 2.0649, 42.3297, 2.26, "And"),
    SkyStar("Alcyone", 3.7914, 24.1051, 2.87, "Tau"),
    SkyStar("Atlas", 3.8194, 24.0534, 3.62, "Tau"),
    SkyStar("Electra", 3.7474, 24.1133, 3.70, "Tau"),
    SkyStar("Maia", 3.7721, 24.3678, 3.87, "Tau"),
    SkyStar("Merope", 3.7730, 23.9484, 4.18, "Tau"),
    SkyStar("Taygeta", 3.7414, 24.4673, 4.30, "Tau")
)

/**
 * Each pair is resolved by name through the star offset map, so a line is drawn only when both
 * names exist in brightStars and both project to a point.
 */
private val constellationEdges = listOf(
    "Betelgeuse" to "Bellatrix", "Bellatrix" to "Mintaka", "Mintaka" to "Alnitak", "Alnitak" to "Saiph", "Saiph" to "Rigel", "Rigel" to "Mintaka", "Alnitak" to "Alnilam", "Alnilam" to "Mintaka",
    "Dubhe" to "Merak", "Merak" to "Phecda", "Phecda" to "Megrez", "Megrez" to "Dubhe", "Megrez" to "Alioth", "Alioth" to "Mizar", "Mizar" to "Alkaid",
    "Caph" to "Schedar", "Schedar" to "Gamma Cas", "Gamma Cas" to "Ruchbah", "Ruchbah" to "Segin",
    "Deneb" to "Sadr", "Sadr" to "Albireo",
    "Alpheratz" to "Mirach", "Mirach" to "Almach",
    "Alcyone" to "Atlas", "Alcyone" to "Electra", "Electra" to "Maia", "Maia" to "Taygeta", "Taygeta" to "Merope", "Merope" to "Alcyone",
    "Regulus" to "Denebola", "Markab" to "Scheat", "Scheat" to "Alpheratz", "Alpheratz" to "Algenib", "Algenib" to "Markab",
    "Antares" to "Shaula", "Castor" to "Pollux"
)

internal val SkyCopper = Color(0xFFD19A70)
private val SkyDim = Color(0xFF7C6656)
private val SkyGrid = Color(0xFF594638)
private val SkyCatalog = Color(0xFF91A9B7)

@Composable
fun InteractiveSkyGlobe(
    target: AstroTarget,
    catalog: List<AstroTarget>,
    modifier: Modifier = Modifier,
    state: SkyGlobeState = remember(target.id) { SkyGlobeState(target) },
    fullscreen: Boolean = false,
    onOpenFullscreen: () -> Unit = {}
) {
    // Keyed on centre and field of view only, so recompositions triggered by anything else reuse
    // the same projection object.
    val projection = remember(state.centerRa, state.centerDec, state.fieldOfView) {
        SkyProjection(state.centerRa, state.centerDec, state.fieldOfView)
    }
    // Picks catalog objects to mark around the view centre: deep-sky categories with a known
    // magnitude, excluding the selected target and entries with out-of-range coordinates, ordered
    // by angular distance from the centre.
    val nearbyTargets = remember(catalog, target.id, state.centerRa, state.centerDec, state.fieldOfView) {
        catalog
            .filter { it.category in setOf("galaxy", "nebula", "cluster", "milky_way") && it.magnitude != null }
            .asSequence()
            .filter { it.id != target.id && it.raHours in 0.0..24.0 && it.decDegrees in -90.0..90.0 }
            .map { it to sphereDistance(state.centerRa, state.centerDec, it.raHours * 15.0, it.decDegrees) }
            .filter { it.second < state.fieldOfView * 0.62 }
            .sortedBy { it.second }
            .take(80)
            .toList()
    }

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = Color(0xFF08090D)
    ) {
        Column {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (fullscreen) Modifier.weight(1f) else Modifier.height(285.dp))
                    .clip(RoundedCornerShape(18.dp))
            ) {
                Canvas(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(target.id, remember(state) { PanAndZoomSkyGlobe(state) })
                ) {
                    val cx = size.width / 2f
                    val cy = size.height / 2f
                    // The disc fills 46% of the shorter side, leaving a margin; projected
                    // coordinates are scaled by this radius and y is negated so positive
                    // declination points up.
                    val radius = min(size.width, size.height) * 0.46f
                    drawCircle(Color(0xFF08090D), radius = radius, center = Offset(cx, cy))
                    // Maps sky coordinates in degrees onto the canvas; null when the projection yields no point
                    fun point(ra: Double, dec: Double): Offset? = projection.project(ra, dec)?.let { Offset(cx + it.first * radius, cy - it.second * radius) }

                    // Declination circles every 30 degrees between -60 and 60.
                    for (dec in listOf(-60.0, -30.0, 0.0, 30.0, 60.0)) {
                        var previous: Offset? = null
                        // The range includes 360, so the last segment closes the circle; a null
                        // point resets the chain so no segment bridges an unprojectable gap.
                        for (ra in 0..360 step 3) {
                            val p = point(ra.toDouble(), dec)
                            if (previous != null && p != null) drawLine(SkyGrid.copy(alpha = 0.16f), previous, p, strokeWidth = 0.65.dp.toPx())
                            previous = p
                        }
                    }
                    // Right-ascension meridians every 15 degrees, one per hour, sampled from -88
                    // to 88 so they stop two degrees short of the poles.
                    for (ra in 0..345 step 15) {
                        var previous: Offset? = null
                        for (dec in -88..88 step 3) {
                            val p = point(ra.toDouble(), dec.toDouble())
                            if (previous != null && p != null) drawLine(SkyGrid.copy(alpha = 0.12f), previous, p, strokeWidth = 0.65.dp.toPx())
                            previous = p
                        }
                    }

                    // Each star is projected once here and the map is reused by the edge, dot and
                    // label passes below; stars off the projection map to null.
                    val starOffsets = brightStars.associate { it.name to point(it.ra * 15.0, it.dec) }
                    constellationEdges.forEach { (from, to) ->
                        val a = starOffsets[from]
                        val b = starOffsets[to]
                        if (a != null && b != null) drawLine(SkyDim.copy(alpha = 0.75f), a, b, strokeWidth = 1.dp.toPx())
                    }
                    brightStars.forEach { star ->
                        val p = starOffsets[star.name] ?: return@forEach
                        // Brighter stars have lower magnitudes, so this inverts and clamps them:
                        // Sirius at -1.46 gives 3.76 and a radius of about 3.53 dp, while any star
                        // at 2.3 or fainter gets brightness 0 and the minimum 1.2 dp.
                        val brightness = (2.3f - star.magnitude.toFloat()).coerceIn(0f, 4f)
                        drawCircle(Color(0xFFF2E8D5), (1.2f + brightness * 0.62f).dp.toPx(), p)
                    }
                    // Text is drawn through the platform canvas, so the size is given in pixels
                    // converted from 9 dp.
                    val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color(0xFFD6D0C5).toArgb(); textSize = 9.dp.toPx() }
                    // Only stars of magnitude 1.25 or brighter are labelled, which includes Deneb
                    // and Mimosa at exactly 1.25; each label sits 5 dp right of and 4 dp above its
                    // star.
                    brightStars.filter { it.magnitude <= 1.25 }.forEach { star ->
                        starOffsets[star.name]?.let { p -> drawContext.canvas.nativeCanvas.drawText(star.name, p.x + 5.dp.toPx(), p.y - 4.dp.toPx(), labelPaint) }
                    }
                    // Catalog objects are drawn after the stars so their dots stay on top; objects
                    // that do not project are skipped.
                    nearbyTargets.forEach { (item, _) -> point(item.raHours * 15.0, item.decDegrees)?.let { drawCircle(SkyCatalog.copy(alpha = 0.88f), 2.3.dp.toPx(), it) } }

                    // The selected target gets a faint halo, a ring, a bright centre dot and a
                    // crosshair with 17 dp arms; nothing is drawn when it falls outside the
                    // projection.
                    point(target.raHours * 15.0, target.decDegrees)?.let { selected ->
                        drawCircle(SkyCopper.copy(alpha = 0.14f), 15.dp.toPx(), selected)
                        drawCircle(SkyCopper, 11.dp.toPx(), selected, style = Stroke(2.dp.toPx()))
                        drawCircle(Color(0xFFFFE4C8), 2.7f.dp.toPx(), selected)
                        drawLine(SkyCopper, Offset(selected.x - 17.dp.toPx(), selected.y), Offset(selected.x + 17.dp.toPx(), selected.y), strokeWidth = 1.25.dp.toPx())
                        drawLine(SkyCopper, Offset(selected.x, selected.y - 17.dp.toPx()), Offset(selected.x, selected.y + 17.dp.toPx()), strokeWidth = 1.25.dp.toPx())
                    }
                }
                Surface(modifier = Modifier.align(Alignment.TopStart).padding(10.dp), shape = RoundedCornerShape(50), color = Color(0xB8000000)) { Text("Nord", modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp), color = Color.White, fontSize = 10.sp) }
                Surface(modifier = Modifier.align(Alignment.TopEnd).padding(10.dp), shape = RoundedCornerShape(50), color = Color(0xB8000000)) {
                    // Resetting writes directly to the shared state, which changes the projection
                    // keys and triggers a rebuild of projection and nearby targets.
                    TextButton(onClick = { centerOnTarget(state, target) }, contentPadding = PaddingValues(horizontal = 9.dp, vertical = 1.dp)) {
                        Icon(Icons.Default.Refresh, contentDescription = "Blickfeld zurücksetzen", tint = Color.White, modifier = Modifier.size(16.dp))
                    }
                }
                // The fullscreen button is hidden once the chart is already fullscreen.
                if (!fullscreen) {
                    Surface(
                        modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp),
                        shape = RoundedCornerShape(50),
                        color = Color(0xB8000000)
                    ) {
                        TextButton(
                            onClick = onOpenFullscreen,
                            contentPadding = PaddingValues(horizontal = 9.dp, vertical = 1.dp)
                        ) { Text("Vollbild", color = Color.White, fontSize = 10.sp) }
                    }
                }
                Text("Ausgewähltes Motiv", modifier = Modifier.align(Alignment.BottomStart).padding(12.dp), color = Color(0xFFE8DED1), fontSize = 9.sp)
            }
            Text("Mit einem Finger drehen · mit zwei Fingern zoomen", modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp), color = Color(0xFFB8B0A9), fontSize = 10.sp)
            // The legend colours repeat the star, catalog and selection colours used on the
            // canvas.
            Row(modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(13.dp), verticalAlignment = Alignment.Top) {
                Text("● Sterne", color = Color(0xFFE5DCCB), fontSize = 9.sp)
                Text("● Katalogobjekte", color = SkyCatalog, fontSize = 9.sp)
                Text("◎ Auswahl", color = SkyCopper, fontSize = 9.sp)
            }
        }
    }
}

/**
 * Converts the target's hours to degrees for the state (5.5 h becomes 82.5°) and resets the field
 * of view to 82.
 */
private fun centerOnTarget(state: SkyGlobeState, target: AstroTarget) {
    state.centerRa = target.raHours * 15.0
    state.centerDec = target.decDegrees
    state.fieldOfView = 82f
}

/**
 * Angular separation in degrees between two sky positions via the spherical law of cosines; both
 * right ascensions are expected in degrees, and the result lies between 0 and 180.
 */
private fun sphereDistance(ra1: Double, dec1: Double, ra2: Double, dec2: Double): Double {
    val d1 = Math.toRadians(dec1)
    val d2 = Math.toRadians(dec2)
    // Wraps the RA difference into the range -180 to 180 first: from 350° to 10° gives (10 - 350 +
    // 540) % 360 - 180 = 20°, not -340°.
    val deltaRa = Math.toRadians(((ra2 - ra1 + 540.0) % 360.0) - 180.0)
    val cosDistance = sin(d1) * sin(d2) + cos(d1) * cos(d2) * cos(deltaRa)
    // Rounding can push the cosine slightly outside -1 to 1, where acos would return NaN; the
    // clamp keeps identical points at exactly 0.
    return Math.toDegrees(acos(cosDistance.coerceIn(-1.0, 1.0)))
}

/**
 * Wraps any angle into 0 up to 360; the extra +360 is needed because Kotlin's % keeps the sign of
 * the dividend, so -30 becomes -30 then 330, and 725 becomes 5.
 */
internal fun normalizeRa(value: Double): Double = ((value % 360.0) + 360.0) % 360.0
