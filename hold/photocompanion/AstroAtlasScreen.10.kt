package de.lanveria.photocompanion

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

private val AstroBg = Color(4279045131L)
internal val AstroCard = Color(4279834131L)
private val AstroCopper = Color(4290279759L)
internal val AstroLight = Color(4291926640L)
private val AstroText = Color(4294110953L)
internal val AstroMuted = Color(4290293929L)
private val AstroLine = Color(4281674274L)

// Detail screen of one atlas target: motif image, sky globe, astronomical details,
// and the controls that open the full-screen globe and the AR camera.
@Composable
private fun AtlasMotifDetail(
    target: AstroTarget,
    motif: FeaturedMotif?,
    list: List<AstroTarget>,
    project: PhotoProject?,
    initialCameraPlan: CameraPlanState?,
    date: LocalDate,
    time: LocalTime,
    zone: ZoneId,
    latitude: Double,
    longitude: Double,
    hasLocation: Boolean,
    onApplyArPose: (ArCameraPose, AstroTarget, ZoneId) -> Unit,
    onBack: () -> Unit,
    onNestedBackChange: ((() -> Unit)?) -> Unit,
    onUse: () -> Unit
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val uriHandler = LocalUriHandler.current

    // Every piece of per-target UI state is keyed on target.id, so switching to another target
    // resets the overlays, the loaded image and the expanded details instead of carrying them
    // over.
    val showFullscreenGlobe = remember(target.id) {
        mutableStateOf(false)
    }
    val skyGlobeState = remember(target.id) {
        SkyGlobeState(target)
    }
    val motifImage = remember(target.id) {
        mutableStateOf<LoadedNasaImage?>(null)
    }
    val detailsExpanded = remember(target.id) {
        mutableStateOf(false)
    }
    val showArCamera = remember(target.id) {
        mutableStateOf(false)
    }

    // Back handler that closes whichever overlay is open, handed up to the host.
    val nestedBack: (() -> Unit)? = remember(showFullscreenGlobe.value, showArCamera.value) {
        when {
            showFullscreenGlobe.value -> {
                { showFullscreenGlobe.value = false }
            }
            showArCamera.value -> {
                { showArCamera.value = false }
            }
            else -> null
        }
    }

    // Runs after every successful composition, so the host always holds the handler matching the
    // current overlay state, including null when nothing is open.
    SideEffect {
        onNestedBackChange(nestedBack)
    }

    // Clears the host's handler when this screen leaves composition, so a later back press cannot
    // flip state belonging to a disposed detail screen.
    DisposableEffect(Unit) {
        onDispose {
            onNestedBackChange(null)
        }
    }

    // Without a project, a new one is built from the target name. Either way the copy forces STARS
    // mode and the target's coordinates, so an existing project's own target fields are overridden
    // for AR planning.
    val planProject = remember(project?.id, target.id) {
        val base = project ?: PhotoProject(name = "Astroplanung · ${target.name}")
        base.copy(mode = "STARS", targetId = target.id, targetName = target.name, targetRaHours = target.raHours, targetDecDegrees = target.decDegrees)
    }

    // Recomputed only when the target, the planning instant or the observer changes, not on every
    // recomposition.
    val position = remember(target.id, date, time, latitude, longitude, zone) {
        AstronomyMath.targetPosition(target.id, target.raHours, target.decDegrees, date.atTime(time), latitude, longitude, zone)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AstroBg)
            .padding(horizontal = if (configuration.screenWidthDp >= 700) 28.dp else 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 5.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("HIMMELSMOTIV", color = AstroCopper, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
                Text(motif?.title ?: target.name, color = AstroText, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }

            Text(target.id, color = AstroLight, fontSize = 11.sp)
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            if (motif != null) {
                Box(modifier = Modifier.fillMaxWidth().height(205.dp).clip(RoundedCornerShape(15.dp)), contentAlignment = Alignment.TopStart) {
                    MotifImage(motif, Modifier.fillMaxSize()) { motifImage.value = it }
                    Surface(modifier = Modifier.align(Alignment.BottomStart).padding(8.dp), shape = RoundedCornerShape(50), color = Color(0xB8000000)) {
                        Text("NASA-Bild", color = AstroText, fontSize = 9.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
                    }
                }
                // The credit from the loaded image takes priority, and the motif's own credit
                // shows until the image callback has delivered a value.
                val credit = motifImage.value?.let { "Bild: ${it.credit}" } ?: motif.credit
                Text(credit, color = AstroMuted, fontSize = 9.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The link appears only after an image has loaded, which is what makes the
                // non-null assertion below hold. runCatching keeps a URI that no app can handle
                // from crashing the screen.
                if (motifImage.value != null) {
                    Text("Bildquelle öffnen ↗", color = AstroLight, fontSize = 10.sp, modifier = Modifier.clickable {
                    runCatching {
                        uriHandler.openUri(motifImage.value!!.pageUrl)
                    }
                })
                }
            }

            // The lambda stays stable for the lifetime of the state holder, so the globe is not
            // recomposed just because a new click handler was created.
            val openGlobe = remember(showFullscreenGlobe) {
                {
                showFullscreenGlobe.value = true
            }
            }
            // Inline globe and fullscreen globe share skyGlobeState, so a rotation or zoom made in
            // one carries over to the other.
            InteractiveSkyGlobe(target, list, null, skyGlobeState, false, openGlobe)

            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = AstroCard) {
                Column(modifier = Modifier.padding(13.dp), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                    Text("${target.name} · ${target.id}", color = AstroText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    // Each entry drops out on its own when its value is missing, and a blank type
                    // or "Other"/"other" is hidden. The separator line appears only if at least
                    // one entry remains.
                    val detailParts = listOfNotNull(
                        target.type.takeUnless { it.isBlank() || it == "Other" || it == "other" }?.let { "${friendlyObjectType(it)}" },
                        constellationName(target.constellation)?.let { "Sternbild: $it" },
                        targetDistance(target)?.let { "Entfernung: $it" }
                    )
                    if (detailParts.isNotEmpty()) {
                        Text(detailParts.joinToString("  ·  "), color = AstroLight, fontSize = 11.sp, modifier = Modifier.padding(top = 5.dp))
                    }
                    Text("Planungszeit: ${date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))} · ${time.format(DateTimeFormatter.ofPattern("HH:mm"))} · ${zone.id}", color = AstroMuted, fontSize = 10.sp, modifier = Modifier.padding(top = 8.dp))

                    // Azimuth and altitude are rounded to whole degrees, for example 134.6 shows
                    // as 135°. Without a location, a suffix marks that the default location was
                    // used.
                    Text(
                        "Richtung ${position.azimuth.roundToInt()}° · Höhe ${position.altitude.roundToInt()}°${if (hasLocation) "" else " · Standardstandort"}",
                        color = AstroLight,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                    // Zero altitude counts as below the horizon. Only strictly positive heights
                    // get the green "above" label.
                    Text(
                        if (position.altitude > 0) "Motiv über dem Horizont" else "Motiv steht zu dieser Zeit unter dem Horizont",
                        color = Color(if (position.altitude > 0) 0xFF9ACB98 else 0xFFE8B38D),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 5.dp)
                    )

                    HorizontalDivider(modifier = Modifier.padding(top = 9.dp), color = AstroLine)

                    val toggleDetails = remember(detailsExpanded) {
                        {
                        detailsExpanded.value = !detailsExpanded.value
                    }
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = toggleDetails)
                            .padding(vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text("Astronomische Details", color = AstroLight, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Text(if (detailsExpanded.value) "⌃" else "⌄", color = AstroLight, fontSize = 18.sp)
                    }

                    if (detailsExpanded.value) {
                        // Locale.US keeps a dot as the decimal separator so the copied coordinates
                        // stay machine-readable, for example RA 5.588 and Dec -5.391 become "RA
                        // 5.588 h, Dec -5.391°, J2000". The magnitude below deliberately uses
                        // German formatting because it is display-only.
                        val raText = String.format(Locale.US, "%.3f", target.raHours)
                        val decText = String.format(Locale.US, "%+.3f", target.decDegrees)
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                            Text("Rektaszension (RA): $raText h", color = AstroMuted, fontSize = 11.sp, modifier = Modifier.weight(1f))
                            // The clipboard service may be absent, in which case nothing is
                            // copied, but the toast is still shown.
                            val copyCoordinates = remember(context, target, raText, decText) {
                                {
                                val clipboard = context.getSystemService(ClipboardManager::class.java)
                                clipboard?.setPrimaryClip(ClipData.newPlainText("RA/Dec · ${target.name}", "RA $raText h, Dec $decText°, J2000"))
                                Toast.makeText(context, "Himmelskoordinaten kopiert.", Toast.LENGTH_SHORT).show()
                            }
                            }
                            TextButton(onClick = copyCoordinates, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) { Text("Kopieren") }
                        }

                        Text("Deklination (Dec): $decText°", color = AstroMuted, fontSize = 11.sp)
                        Text("Koordinatenepoche: J2000", color = AstroMuted, fontSize = 11.sp)

                        target.magnitude?.let { Text("Helligkeit: ${String.format(Locale.GERMANY, "%.1f", it.toDouble())} mag", color = AstroMuted, fontSize = 11.sp) }
                        target.size.takeIf { it.isNotBlank() }?.let { Text("Scheinbare Größe: $it", color = AstroMuted, fontSize = 11.sp) }
                        target.source.takeIf { it.isNotBlank() }?.let { Text("Katalogquelle: $it", color = AstroMuted, fontSize = 11.sp) }

                        // Short descriptions of up to 16 characters and placeholder values are
                        // suppressed, since they add nothing beyond the fields above.
                        if (target.description.length > 16 && target.description !in listOf("Other", "*", "**")) {
                            Text(target.description, color = AstroMuted, fontSize = 11.sp, lineHeight = 15.sp, modifier = Modifier.padding(top = 3.dp))
                        }
                    }
                }
            }

            Button(
                onClick = { showArCamera.value = true },
                modifier = Modifier
                    .fillMaxWidth(),
                shape = RoundedCornerShape(11.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AstroCard, contentColor = AstroLight),
                contentPadding = PaddingValues(vertical = 12.dp)
            ) {
                Text("AR-Kamera")
            }

            Button(
                onClick = onUse,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 18.dp),
                shape = RoundedCornerShape(11.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AstroCopper, contentColor = Color(0xFF160F0B)),
                contentPadding = PaddingValues(vertical = 13.dp)
            ) {
                Text("Planung verwenden")
            }
        }
    }

    // The starting camera direction comes first from the passed camera plan, then from the
    // project, then from the computed target azimuth. Tilt falls back to 0 (horizontal), and fov
    // stays null unless the plan supplies it.
    if (showArCamera.value) {
        AstroArCameraDialog(
            project = planProject,
            mode = "STARS",
            lat = latitude,
            lon = longitude,
            azimuth = initialCameraPlan?.azimuthDegrees ?: project?.cameraAzimuthDegrees ?: position.azimuth,
            tilt = initialCameraPlan?.tiltDegrees ?: project?.cameraTiltDegrees ?: 0.0,
            fov = initialCameraPlan?.fovDegrees,
            target = null,
            planningDate = date,
            planningTime = time,
            planningZone = zone,
            onDone = { pose ->
                onApplyArPose(pose, target, zone)
                showArCamera.value = false
            },
            onCancel = {
                showArCamera.value = false
            }
        )
    }

    if (showFullscreenGlobe.value) {
        // usePlatformDefaultWidth = false lets the dialog cover the whole screen instead of the
        // platform's narrow default width. Here the globe's click action closes the dialog rather
        // than opening it.
        Dialog(onDismissRequest = { showFullscreenGlobe.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF08090D)) {
                InteractiveSkyGlobe(target, list, null, skyGlobeState, true) { showFullscreenGlobe.value = false }
            }
        }
    }
}
