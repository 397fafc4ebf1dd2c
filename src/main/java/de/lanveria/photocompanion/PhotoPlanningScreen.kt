/*
 * Builds the photo planner's Compose screens. The tabbed frame keeps which dialog is open as
 * nullable spots and ids, and passes the callbacks down. In the four map sections it draws the map
 * with that section's pane stacked above it. PhotoMapPane hosts a MapLibre MapView in a
 * FrameLayout, with the flag, sky and camera-plan overlay views above it; its long-lived listeners
 * read parameters through rememberUpdatedState, so they always see the latest values. Search,
 * archive, spot detail, gallery and editor are composables fed by lists, and every change they
 * make leaves through a callback such as onSaveSpot or onDeletePhoto. Spot photos are decoded off
 * the main thread with a power-of-two sample size.
 */
package de.lanveria.photocompanion

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.android.style.sources.TileSet

// Planner colours: near-black ground, warm white text and the copper accent of the map overlays.
internal val PlanBackground = Color(0xFF0D0C0B)
internal val PlanText = Color(0xFFF2EEE9)
internal val PlanMuted = Color(0xFFB8B0A9)
internal val PlanCopperLight = Color(0xFFD19A70)
private val PlanSurface = Color(0xFF1A1816)
private val PlanCopper = Color(0xFFB8794F)

/** The public Nominatim search, the place search's address until the user sets another. */
internal const val DEFAULT_GEOCODER_ENDPOINT = "https://nominatim.openstreetmap.org/search"

/** Centre of Germany, where the map starts when no spot is saved yet. */
private val DefaultMapCamera = MapCamera(51.1657, 10.4515, 5.5)

/**
 * The photo planner: section tabs with the menu button on top, below them the map (Karte, and the
 * background of Licht, Mond and Kamera), the place and spot search or the spot archive, and over
 * all of it the spot detail, the spot editor and their confirmations.
 */
@Composable
internal fun PhotoPlanningScreen(
    section: PlannerSection,
    spots: List<PhotoSpot>,
    spotImages: List<PhotoSpotImage>,
    onSectionChange: (PlannerSection) -> Unit,
    onOpenMenu: () -> Unit,
    onOpenAtlas: (java.time.LocalDate, java.time.LocalTime, java.time.ZoneId, Double, Double) -> Unit,
    onOpenFilter: () -> Unit,
    onOpenFov: (CameraPlanState) -> Unit,
    onOpenDof: (CameraPlanState) -> Unit,
    projectStore: PhotoProjectStore,
    openGearRequested: Boolean,
    onOpenGearHandled: () -> Unit,
    onSaveSpot: (PhotoSpot, List<Uri>) -> Unit,
    onDeleteSpot: (String) -> Unit,
    onAddPhotos: (String, List<Uri>) -> Unit,
    onDeletePhoto: (String) -> Unit,
    onSetPreferredPhoto: (String) -> Unit,
    highlightedTourTarget: String?,
    onTourTargetPositioned: (String, LayoutCoordinates) -> Unit,
) {
    val context = LocalContext.current
    // The chosen layer survives recreation through rememberSaveable. The camera, focus, editor,
    // delete and assignment states below use plain remember and are lost when the activity is
    // recreated.
    var mapLayer by rememberSaveable { mutableStateOf(MapLayer.STANDARD) }
    var layerMenuOpen by remember { mutableStateOf(false) }
    // Computed once: the first spot at zoom 11 if any spot exists, else DefaultMapCamera at zoom
    // 5.5. Later changes to spots do not move it. Every camera move the map reports overwrites it,
    // so a map rebuilt after a section switch starts where the last one stood.
    var mapCamera by remember {
        mutableStateOf(spots.firstOrNull()?.let { MapCamera(it.latitude, it.longitude, 11.0) } ?: DefaultMapCamera)
    }
    var focus by remember { mutableStateOf<MapFocus?>(null) }
    // Kept as a MutableState object rather than a delegate, so SpotSearchScreen can write a new
    // endpoint back into it; the Kamera pane gets only its current value.
    val geocoderEndpoint = rememberSaveable { mutableStateOf(DEFAULT_GEOCODER_ENDPOINT) }
    var libraryPage by rememberSaveable { mutableStateOf(ProjectLibraryPage.SPOTS) }
    // Only the id is saved. The spot itself is looked up again on every recomposition.
    var selectedSpotId by rememberSaveable { mutableStateOf<String?>(null) }
    // A non-null value in each of these opens its dialog or flow, and setting it back to null
    // closes it.
    var editorSpot by remember { mutableStateOf<PhotoSpot?>(null) }
    var deletingSpot by remember { mutableStateOf<PhotoSpot?>(null) }
    var spotToAssign by remember { mutableStateOf<PhotoSpot?>(null) }
    // Holds a long-press position from Licht or Mond while the user chooses between motif and
    // camera.
    var placementPoint by remember { mutableStateOf<LatLng?>(null) }
    // This is null whenever the id is unset or no longer among spots. A spot that drops out of the
    // list therefore closes its detail dialog on the next recomposition.
    val selectedSpot = spots.firstOrNull { it.id == selectedSpotId }
    val openSpot: (PhotoSpot) -> Unit = { spot -> selectedSpotId = spot.id }
    // The drawer's "Meine Ausrüstung" and the tour's gear step ask for the gear page.
    LaunchedEffect(openGearRequested) {
        // Only a true value switches the page. Reporting it handled lets the caller clear the
        // request; the effect runs again each time the flag changes.
        if (openGearRequested) {
            libraryPage = ProjectLibraryPage.GEAR
            onOpenGearHandled()
        }
    }
    val astronomy = rememberAstronomyPlanning(projectStore, spots)
    // Each section reads the current project again, as the hub may have activated another one;
    // opening Mond shows the moon.
    LaunchedEffect(section) {
        // Runs on the first composition and on every section change. Bumping the shared counter is
        // the signal to re-read the project.
        astronomy.refresh.value++
        if (section == PlannerSection.MOON && astronomy.mode.value == CelestialDisplayMode.SUN) astronomy.mode.value = CelestialDisplayMode.MOON
    }
    var gearSelection by remember { mutableStateOf(false) }
    // Karte, Licht, Mond and Kamera draw the map underneath their pane; Suche and Fotospots
    // replace it entirely.
    val mapSection = section in setOf(PlannerSection.MAP, PlannerSection.SUN, PlannerSection.MOON, PlannerSection.CAMERA)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PlanBackground)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = onOpenMenu, modifier = Modifier.semantics { contentDescription = "Menü" }) {
                Text("☰", color = PlanCopperLight, fontSize = 22.sp)
            }
            Row(
                modifier = Modifier
                    .weight(1f)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Only the Fotospots and Licht tabs report their positions, under the ids the tour
                // looks for. Every other tab gets a plain Modifier.
                PlannerSection.entries.forEach { entry ->
                    val tourId = when (entry) {
                        PlannerSection.SPOTS -> "planner-spots"
                        PlannerSection.SUN -> "planner-sun"
                        else -> null
                    }
                    PlannerTab(
                        section = entry,
                        selected = entry == section,
                        onClick = { onSectionChange(entry) },
                        modifier = if (tourId != null) {
                            Modifier.onGloballyPositioned { onTourTargetPositioned(tourId, it) }
                        } else {
                            Modifier
                        }
                    )
                }
            }
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            // The map is composed only in map sections. Leaving for Suche or Fotospots disposes
            // the MapView, and coming back builds a new one at mapCamera.
            if (mapSection) {
                // The sky overlay gets state only in Licht and Mond, and the camera-plan overlay
                // gets a plan only in Kamera; in every other section both receive null. A new
                // azimuth from dragging the camera marker is copied into the existing plan; with
                // no plan yet it is dropped.
                PhotoMapPane(
                    spots = spots,
                    astronomy = astronomy.mapState.takeIf { section == PlannerSection.SUN || section == PlannerSection.MOON },
                    cameraPlan = astronomy.cameraPlan.value.takeIf { section == PlannerSection.CAMERA },
                    focus = focus,
                    layer = mapLayer,
                    camera = mapCamera,
                    onCameraMoved = { mapCamera = it },
                    // In Licht and Mond a long-press places the motif or the camera; elsewhere it starts a spot.
                    onLongPress = { latitude, longitude ->
                        if (section == PlannerSection.SUN || section == PlannerSection.MOON) {
                            placementPoint = LatLng(latitude, longitude)
                        } else {
                            editorSpot = PhotoSpot(name = "", latitude = latitude, longitude = longitude)
                        }
                    },
                    onSelectSpot = openSpot,
                    onCameraPositionChange = astronomy::moveCamera,
                    onCameraAzimuthChange = { azimuth -> astronomy.cameraPlan.value?.let { astronomy.changePlan(it.copy(azimuthDegrees = azimuth)) } },
                    modifier = Modifier
                        .fillMaxSize()
                        .onGloballyPositioned { onTourTargetPositioned("planner-map", it) }
                )
                // Drawn after the map in the same Box, so the layer button, its menu and the
                // credit line sit above the map.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(10.dp)
                        .size(44.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(PlanBackground.copy(alpha = 0.86f))
                ) {
                    IconButton(
                        onClick = { layerMenuOpen = !layerMenuOpen },
                        modifier = Modifier.semantics { contentDescription = "Kartenebene" },
                        content = PhotoPlanningScreenLambdas.gridIcon
                    )
                }
                // Picking an entry sets the layer, which restyles the map through PhotoMapPane's
                // effect keyed on the layer, and closes the menu in the same tap.
                if (layerMenuOpen) {
                    Column(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 58.dp, end = 10.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(PlanSurface)
                            .padding(vertical = 4.dp)
                    ) {
                        MapLayer.entries.forEach { entry ->
                            Text(
                                entry.label,
                                color = if (entry == mapLayer) PlanCopperLight else PlanText,
                                fontSize = 14.sp,
                                modifier = Modifier
                                    .clickable {
                                        mapLayer = entry
                                        layerMenuOpen = false
                                    }
                                    .padding(horizontal = 16.dp, vertical = 10.dp)
                            )
                        }
                    }
                }
                // The tile providers ask for their credit on the map; a tap opens their page.
                Text(
                    text = mapLayer.attribution,
                    color = PlanText,
                    fontSize = 10.sp,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(6.dp)
                        .background(PlanBackground.copy(alpha = 0.72f), RoundedCornerShape(6.dp))
                        .clickable {
                            // startActivity throws when no app can open the page. runCatching
                            // drops that, so the tap then does nothing.
                            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mapLayer.creditUrl))) }
                        }
                        .padding(horizontal = 6.dp, vertical = 3.dp)
                )
            }
            // Each section's pane is composed after the map and so lies above it. Karte has no
            // pane of its own and falls to else, showing only the map and its controls.
            when (section) {
                // Picking a place sets the search flag and the camera at zoom 13, then switches to
                // Karte, where the newly composed map starts at that camera.
                PlannerSection.SEARCH -> SpotSearchScreen(
                    spots = spots,
                    geocoderEndpoint = geocoderEndpoint,
                    onOpenSpot = openSpot,
                    onOpenPlace = { place ->
                        focus = MapFocus(place.latitude, place.longitude, place.name)
                        mapCamera = MapCamera(place.latitude, place.longitude, 13.0)
                        onSectionChange(PlannerSection.MAP)
                    }
                )
                // The chips switch between the archive and the hub's pages. Every page except
                // Fotospots goes to PhotoProjectHub, with openGear set only for the gear page.
                PlannerSection.SPOTS -> Column(modifier = Modifier.fillMaxSize()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        ProjectLibraryPage.entries.forEach { page ->
                            PlanChip(
                                text = page.title,
                                selected = page == libraryPage,
                                onClick = { libraryPage = page },
                                modifier = if (page == ProjectLibraryPage.GEAR) {
                                    Modifier.onGloballyPositioned { onTourTargetPositioned("planner-gear", it) }
                                } else {
                                    Modifier
                                }
                            )
                        }
                    }
                    // spotToAssign is passed into the hub and cleared when the hub reports the
                    // assignment done.
                    when (libraryPage) {
                        ProjectLibraryPage.SPOTS -> SpotArchiveScreen(spots, spotImages, openSpot)
                        else -> PhotoProjectHub(
                            projectStore, spots, spotImages,
                            spotToAssign = spotToAssign,
                            onSpotAssignmentDone = { spotToAssign = null },
                            openGear = libraryPage == ProjectLibraryPage.GEAR
                        )
                    }
                }
                // Licht and Mond share one pane; they differ only in the display mode that the
                // section effect may have switched.
                PlannerSection.SUN, PlannerSection.MOON -> AstronomyPlannerPane(
                    planning = astronomy,
                    projectStore = projectStore,
                    onOpenAtlas = onOpenAtlas,
                    modifier = Modifier.align(Alignment.BottomCenter)
                )
                // Without a plan, the Kamera pane gets a fresh one tied to the active project's
                // id, or to none when no project is active. onSaved bumps the refresh counter so
                // the plan is read again.
                PlannerSection.CAMERA -> CameraPlanningScreen(
                    plan = astronomy.cameraPlan.value ?: CameraPlanState(projectId = astronomy.project?.id),
                    onPlanChange = astronomy::changePlan,
                    spots = spots,
                    projectStore = projectStore,
                    geocoderEndpoint = geocoderEndpoint.value,
                    onOpenFov = onOpenFov,
                    onOpenDof = onOpenDof,
                    onOpenFilter = onOpenFilter,
                    onOpenGear = { gearSelection = true },
                    onSaved = { astronomy.refresh.value++ },
                    modifier = Modifier.align(Alignment.BottomCenter)
                )
                else -> Unit
            }
            // The gear hub in camera-planning selection mode: a camera, then a compatible lens.
            if (gearSelection && section == PlannerSection.CAMERA) {
                // Drawn only in Kamera, above its pane. gearSelection is not cleared when the
                // section changes, so returning to Kamera shows the selection again until a pick
                // or onBackToPlanning clears it. A pick merges camera and lens into the current
                // plan, or into a new one, through withGear.
                PhotoProjectHub(
                    store = projectStore,
                    spots = spots,
                    images = spotImages,
                    cameraPlanningSelectionMode = true,
                    onSelectCameraPlanGear = { camera, lens ->
                        astronomy.changePlan((astronomy.cameraPlan.value ?: CameraPlanState(projectId = astronomy.project?.id)).withGear(camera, lens))
                        gearSelection = false
                    },
                    onBackToPlanning = { gearSelection = false },
                    openGear = true,
                    modifier = Modifier
                        .fillMaxSize()
                        .background(PlanBackground)
                )
            }
            // The chosen placement is remembered inside this block. It is forgotten when
            // placementPoint turns null, so each new long-press opens the dialog with MOTIF again.
            placementPoint?.let { point ->
                var placement by remember { mutableStateOf(MapPlacement.MOTIF) }
                // On confirm, the motif choice writes the point to motifPosition, and the camera
                // choice goes through moveCamera like a drag of the camera marker. Both paths then
                // close the dialog.
                ListDialog(
                    onDismissRequest = { placementPoint = null },
                    title = { Text("Punkt auf der Karte", color = PlanText) },
                    buttons = {
                        TextButton(onClick = { placementPoint = null }, content = PhotoPlanningScreenLambdas.placementCancelLabel)
                        Button(
                            onClick = {
                                if (placement == MapPlacement.MOTIF) astronomy.motifPosition.value = point else astronomy.moveCamera(point)
                                placementPoint = null
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = PlanCopperLight),
                            content = PhotoPlanningScreenLambdas.applyButtonLabel
                        )
                    }
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        MapPlacement.entries.forEach { entry ->
                            PlanChip(text = if (entry == MapPlacement.MOTIF) "Motiv" else "Kamera", selected = entry == placement, onClick = { placement = entry })
                        }
                    }
                }
            }
        }
    }

    // These dialogs are composed after the Column, so they appear above the planner. Several can
    // be open at once: the delete confirmation opens over a still-open spot detail.
    selectedSpot?.let { spot ->
        SpotDetailDialog(
            spot = spot,
            images = spotImages.filter { it.spotId == spot.id },
            onEdit = {
                selectedSpotId = null
                editorSpot = spot
            },
            onDelete = { deletingSpot = spot },
            onClose = { selectedSpotId = null },
            // Both project actions open the hub's "Fotospot zu Projekt" dialog on the Projekte page.
            onAddToProject = {
                selectedSpotId = null
                spotToAssign = spot
                libraryPage = ProjectLibraryPage.PROJECTS
                onSectionChange(PlannerSection.SPOTS)
            },
            onAddPhotos = { uris -> onAddPhotos(spot.id, uris) },
            onDeletePhoto = onDeletePhoto,
            onSetPreferredPhoto = onSetPreferredPhoto
        )
    }
    editorSpot?.let { spot ->
        val existing = spots.any { it.id == spot.id }
        SpotEditorDialog(
            spot = spot,
            isNew = !existing,
            onSave = { edited, uris ->
                onSaveSpot(edited, uris)
                editorSpot = null
                // An edited spot goes back to its detail; a new one stays on the map.
                if (existing) selectedSpotId = edited.id
            },
            onDismiss = { editorSpot = null }
        )
    }
    // Confirming also clears the selection, so the detail dialog beneath the confirmation closes
    // with it.
    deletingSpot?.let { spot ->
        AlertDialog(
            onDismissRequest = { deletingSpot = null },
            title = PhotoPlanningScreenLambdas.deleteSpotTitle,
            text = { Text("„${spot.name}“ und seine Bilder werden gelöscht.", color = PlanMuted) },
            confirmButton = {
                TextButton(
                    onClick = {
                        onDeleteSpot(spot.id)
                        deletingSpot = null
                        selectedSpotId = null
                    },
                    content = PhotoPlanningScreenLambdas.deleteLabel
                )
            },
            dismissButton = {
                TextButton(onClick = { deletingSpot = null }, content = PhotoPlanningScreenLambdas.deleteCancelLabel)
            },
            containerColor = PlanSurface
        )
    }
}

/** One section tab: glyph over label, copper when selected. */
@Composable
private fun PlannerTab(section: PlannerSection, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) PlanCopper.copy(alpha = 0.28f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(section.glyph, color = if (selected) PlanCopperLight else PlanMuted, fontSize = 15.sp)
        Text(section.label, color = if (selected) PlanText else PlanMuted, fontSize = 11.sp)
    }
}

/** A small rounded choice, filled in copper when selected. */
@Composable
private fun PlanChip(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, dot: Color? = null) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) PlanCopper.copy(alpha = 0.34f) else PlanSurface)
            .border(1.dp, if (selected) PlanCopperLight else PlanMuted.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the status chips in the editor pass a dot colour; every other chip shows text
        // alone.
        if (dot != null) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(dot)
            )
            Spacer(Modifier.width(5.dp))
        }
        Text(text, color = if (selected) PlanText else PlanMuted, fontSize = 12.sp)
    }
}

@Composable
internal fun EmptyMessage(text: String) {
    Text(
        text = text,
        color = PlanMuted,
        fontSize = 13.sp,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 16.dp)
    )
}

/**
 * The map: a MapLibre raster map of the chosen layer with the spot flags on top. A long-press
 * hands its position to [onLongPress]; a tap on a flag goes through handleOverlaySelection.
 */
@Composable
internal fun PhotoMapPane(
    spots: List<PhotoSpot>,
    astronomy: AstronomyMapState?,
    cameraPlan: CameraPlanState?,
    focus: MapFocus?,
    layer: MapLayer,
    camera: MapCamera,
    onCameraMoved: (MapCamera) -> Unit,
    onLongPress: (Double, Double) -> Unit,
    onSelectSpot: (PhotoSpot) -> Unit,
    onCameraPositionChange: (LatLng) -> Unit,
    onCameraAzimuthChange: (Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The MapView listeners and the overlays are created once, so they read parameters through
    // these State holders. A plain capture would keep the values from the first composition.
    val latestAstronomy = rememberUpdatedState(astronomy)
    val latestCameraPlan = rememberUpdatedState(cameraPlan)
    val latestFocus = rememberUpdatedState(focus)
    val latestLongPress = rememberUpdatedState(onLongPress)
    val latestSpots = rememberUpdatedState(spots)
    val latestSelect = rememberUpdatedState(onSelectSpot)
    val latestCameraMoved = rememberUpdatedState(onCameraMoved)
    val latestLayer = rememberUpdatedState(layer)
    // Each view reference is held both as its State object and as a delegate. The code reads and
    // writes through the delegate, and the objects themselves go to DestroyMapViewOnDispose.
    val mapDelegate = remember { mutableStateOf<MapLibreMap?>(null) }
    var map by mapDelegate
    val mapViewDelegate = remember { mutableStateOf<MapView?>(null) }
    var mapView by mapViewDelegate
    val flagOverlayDelegate = remember { mutableStateOf<SpotFlagOverlay?>(null) }
    var flagOverlay by flagOverlayDelegate
    val latestCameraPositionChange = rememberUpdatedState(onCameraPositionChange)
    val latestCameraAzimuthChange = rememberUpdatedState(onCameraAzimuthChange)
    val cameraPlanOverlayDelegate = remember { mutableStateOf<CameraPlanOverlayView?>(null) }
    var cameraPlanOverlay by cameraPlanOverlayDelegate
    val skyOverlayDelegate = remember { mutableStateOf<CelestialMapOverlayView?>(null) }
    var skyOverlay by skyOverlayDelegate
    // Set to true once ON_DESTROY has reached the view, right after view.onDestroy, and handed to
    // the dispose handler with the view.
    val destroyed = remember { AtomicReference<Boolean?>(false) }
    // MapLibre must know the context before its first MapView exists.
    val view = remember {
        MapLibre.getInstance(context)
        // Remembered, so one MapView lives as long as the pane stays composed. onCreate receives
        // no saved state.
        MapView(context).also { it.onCreate(null) }
    }
    // Holds the MapView at the bottom and the overlay views above it, stacked in the order they
    // were added.
    val container = remember { FrameLayout(context) }

    // Replaces the flag overlay, bound to the current map, with one that reports taps to onSelect.
    fun rebuildOverlays(onSelect: (String) -> Unit) {
        // Each overlay is removed before its replacement is added, so there is one view per
        // overlay. Each rebuild re-adds flags, then sky, then camera plan, which leaves the camera
        // plan on top. The new views take map, items, state and plan from the current values; map
        // may still be null before getMapAsync answers. Only the flag overlay uses onSelect.
        flagOverlay?.let { container.removeView(it) }
        flagOverlay = SpotFlagOverlay(context, onSelect).also { overlay ->
            container.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            overlay.map = map
            overlay.items = overlayFlagItems(latestSpots.value, latestFocus.value, latestCameraPlan.value)
        }
        // The sun and moon overlay and, on top, the camera plan with its draggable marker.
        skyOverlay?.let { container.removeView(it) }
        skyOverlay = CelestialMapOverlayView(context).also { overlay ->
            container.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            overlay.map = map
            overlay.state = latestAstronomy.value
            overlay.onCameraPositionChange = { latestCameraPositionChange.value(it) }
        }
        cameraPlanOverlay?.let { container.removeView(it) }
        cameraPlanOverlay = CameraPlanOverlayView(
            context,
            { latestCameraPositionChange.value(it) },
            { latestCameraAzimuthChange.value(it) }
        ).also { overlay ->
            container.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            overlay.map = map
            overlay.plan = latestCameraPlan.value
        }
    }

    // Sets the raster style of the chosen layer; the overlays are rebuilt once it has loaded.
    fun updateCurrentStyle() {
        // Does nothing until getMapAsync has delivered the map; the effect keyed on map calls it
        // again at that point.
        val currentMap = map ?: return
        val currentLayer = latestLayer.value
        // The source is described by the TileJSON version string, the layer's tile templates
        // passed through outsideAddress, and the layer's credit and maximum zoom.
        val tiles = TileSet("2.2.0", outsideAddress(currentLayer.tiles)).apply {
            attribution = currentLayer.attribution
            maxZoom = currentLayer.maxZoom.toFloat()
        }
        // Each call replaces the whole style with one raster source of 256-pixel tiles and one
        // layer that shows it. The lambda runs once the new style has loaded.
        currentMap.setStyle(
            Style.Builder()
                .withSource(RasterSource("planner-raster", tiles, 256))
                .withLayer(RasterLayer("planner-raster-layer", "planner-raster"))
        ) {
            // The overlays are rebuilt after every style load, with a fresh tap handler holding
            // the same State holders.
            rebuildOverlays(
                HandleFlagTapAfterStyleLoad(
                    latestAstronomy, latestCameraPlan, latestFocus, latestLongPress, latestSpots, latestSelect
                )
            )
        }
    }

    // factory builds the view tree when the AndroidView is created. update runs after it and again
    // whenever a State value it reads changes. A view can have only one parent, so the remembered
    // MapView is detached from any earlier one before it is added.
    AndroidView(
        modifier = modifier,
        factory = {
            (view.parent as? ViewGroup)?.removeView(view)
            container.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            mapView = view
            rebuildOverlays(
                HandleFlagTapOnViewCreate(
                    latestAstronomy, latestCameraPlan, latestFocus, latestLongPress, latestSpots, latestSelect
                )
            )
            view.getMapAsync { loaded ->
                loaded.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(camera.latitude, camera.longitude), camera.zoom))
                // Every long-press goes to the latest onLongPress. Returning true marks the event
                // as handled.
                loaded.addOnMapLongClickListener { point ->
                    latestLongPress.value(point.latitude, point.longitude)
                    true
                }
                // The sky and camera-plan overlays project map positions, so they are redrawn on
                // every camera move; the flag overlay follows through its own listener. The centre
                // and zoom go back to the caller.
                loaded.addOnCameraMoveListener {
                    skyOverlay?.invalidate()
                    cameraPlanOverlay?.invalidate()
                    // cameraPosition.target can be null, and such a move is not reported.
                    val target = loaded.cameraPosition.target ?: return@addOnCameraMoveListener
                    latestCameraMoved.value(MapCamera(target.latitude, target.longitude, loaded.cameraPosition.zoom))
                }
                // Setting map recomposes the pane and restarts the style effect. The rebuild right
                // after binds all three overlays to the loaded map.
                map = loaded
                rebuildOverlays(
                    HandleFlagTapOnMapLoaded(
                        latestAstronomy, latestCameraPlan, latestFocus, latestLongPress, latestSpots, latestSelect
                    )
                )
            }
            container
        },
        update = {
            val items = overlayFlagItems(latestSpots.value, latestFocus.value, latestCameraPlan.value)
            val currentMap = map
            val overlay = flagOverlay
            skyOverlay?.apply {
                // The sky overlay's state is pushed and redrawn on every update; the camera plan
                // goes through its own setter.
                state = latestAstronomy.value
                invalidate()
            }
            cameraPlanOverlay?.plan = latestCameraPlan.value
            when {
                // The flag overlay is rebuilt when it is missing or bound to a map other than the
                // current one. Otherwise only its items are replaced, and the setter skips equal
                // lists. For example, one new spot in spots gives a list one item longer, which
                // becomes one more FlagView.
                overlay == null -> rebuildOverlays(
                    HandleFlagTapOnMissingOverlay(
                        latestAstronomy, latestCameraPlan, latestFocus, latestLongPress, latestSpots, latestSelect
                    )
                )
                overlay.map !== currentMap -> rebuildOverlays(
                    HandleFlagTapOnMapChange(
                        latestAstronomy, latestCameraPlan, latestFocus, latestLongPress, latestSpots, latestSelect
                    )
                )
                else -> overlay.items = items
            }
        }
    )

    // Keyed on map and layer. It runs first with map null and returns at once, then again when the
    // map arrives, and again on every layer change.
    LaunchedEffect(map, layer) {
        updateCurrentStyle()
    }

    // A spot or place chosen in the Kamera section centres the map on it.
    LaunchedEffect(map, cameraPlan?.spotFocusToken) {
        val currentMap = map ?: return@LaunchedEffect
        // An empty spotFocusToken means no request. A new token, or the map arriving, animates to
        // the plan's position at zoom 13, but only when both coordinates are set.
        val plan = cameraPlan?.takeIf { it.spotFocusToken.isNotEmpty() } ?: return@LaunchedEffect
        if (plan.latitude == null || plan.longitude == null) return@LaunchedEffect
        currentMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(plan.latitude, plan.longitude), 13.0))
    }

    // A place picked in the search centres the map on it.
    LaunchedEffect(map, focus?.token) {
        val currentMap = map ?: return@LaunchedEffect
        val target = focus ?: return@LaunchedEffect
        // Animates at the current camera zoom rather than a fixed level; a place picked in Suche
        // has just set that zoom to 13.
        currentMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(target.latitude, target.longitude), camera.zoom))
    }

    // MapView needs the host's lifecycle calls forwarded to it; this observer maps each event to
    // the matching view method.
    DisposableEffect(lifecycle, view) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> view.onStart()
                Lifecycle.Event.ON_RESUME -> view.onResume()
                Lifecycle.Event.ON_PAUSE -> view.onPause()
                Lifecycle.Event.ON_STOP -> view.onStop()
                Lifecycle.Event.ON_DESTROY -> {
                    view.onDestroy()
                    destroyed.set(true)
                }
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // The returned handler receives the observer, the destroyed flag, the view and all five
        // State holders, so all teardown for this pane happens there.
        DestroyMapViewOnDispose(
            lifecycle, observer, destroyed, view, mapDelegate, mapViewDelegate, flagOverlayDelegate, cameraPlanOverlayDelegate, skyOverlayDelegate
        )
    }
}

/** The flags the map shows: every saved spot, and the place last picked in the search. */
internal fun overlayFlagItems(spots: List<PhotoSpot>, focus: MapFocus?, cameraPlan: CameraPlanState?): List<OverlayFlagItem> =
    spots.map { spot ->
        OverlayFlagItem(spot.id, spot.latitude, spot.longitude, spot.status, spot.name, locationDot = spot.id == cameraPlan?.spotId)
    } + listOfNotNull(focus?.let { OverlayFlagItem(it.token, it.latitude, it.longitude, null, it.name) })

/**
 * A tapped flag: a spot's flag opens that spot; any other flag (the searched place) acts like a
 * long-press at its position.
 */
internal fun handleOverlaySelection(
    latestAstronomy: State<AstronomyMapState?>,
    latestCameraPlan: State<CameraPlanState?>,
    latestFocus: State<MapFocus?>,
    latestLongPress: State<(Double, Double) -> Unit>,
    latestSpots: State<List<PhotoSpot>>,
    latestSelect: State<(PhotoSpot) -> Unit>,
    overlayId: String,
) {
    // Spot ids are checked first, so a tap on a spot's flag always opens that spot.
    val spot = latestSpots.value.firstOrNull { it.id == overlayId }
    if (spot != null) {
        latestSelect.value(spot)
        return
    }
    // The searched place is found by its focus token among the rebuilt items. If no item matches,
    // for example because the lists changed since the flag was drawn, the tap is ignored.
    val item = overlayFlagItems(latestSpots.value, latestFocus.value, latestCameraPlan.value)
        .firstOrNull { it.id == overlayId } ?: return
    // With the planner's handler, this opens the new-spot editor at the place in Karte and the
    // placement dialog in Licht or Mond. For a place at 48.1, 11.5, the editor starts with exactly
    // those coordinates.
    latestLongPress.value(item.latitude, item.longitude)
}

/**
 * Draws the spot flags over the map as small views, one per [OverlayFlagItem], each in the colour
 * of its spot's status with its label beside it; a tap on a flag reports the item's id.
 */
class SpotFlagOverlay(context: Context, private val onSelect: (String) -> Unit) : FrameLayout(context) {
    var map: MapLibreMap? = null
        set(value) {
            field = value
            // A camera listener is added for every map assigned and is not removed here. The
            // identity check keeps listeners from a map that is no longer assigned from moving the
            // flags.
            value?.addOnCameraMoveListener { if (this.map === value) placeFlags() }
            placeFlags()
        }

    internal var items: List<OverlayFlagItem> = emptyList()
        set(value) {
            // An equal list returns early and keeps the existing views. Any other list recreates
            // every FlagView in item order, which placeFlags relies on to pair child i with item
            // i.
            if (field == value) return
            field = value
            removeAllViews()
            value.forEach { item ->
                val tag = OverlayFlagTag(item.id, item.status, item.label, item.locationDot)
                addView(FlagView(context, tag).apply { setOnClickListener { onSelect(tag.id) } })
            }
            placeFlags()
        }

    init {
        // Lets the flags draw past their own bounds, for example the label's shadow.
        clipChildren = false
    }

    /**
     * FrameLayout puts each flag at its top-left corner, and placeFlags then moves it by
     * translation, so placement must run after every layout.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        placeFlags()
    }

    // The foot of each flag's pole stands on its map position.
    private fun placeFlags() {
        val projection = map?.projection
        for (index in 0 until childCount) {
            val child = getChildAt(index) as FlagView
            val item = items.getOrNull(index) ?: continue
            // With no map projection, or before the first layout, nothing can be placed, so the
            // flags stay hidden.
            if (projection == null || width == 0) {
                child.visibility = View.INVISIBLE
                continue
            }
            val point = projection.toScreenLocation(LatLng(item.latitude, item.longitude))
            // A non-finite screen point hides the flag; the translation below is still applied.
            child.visibility = if (point.x.isFinite() && point.y.isFinite()) View.VISIBLE else View.INVISIBLE
            // Example: a point at (300, 500) with a 12 px pole offset and a 68 px height puts the
            // view's left edge at 288 and its top at 432, so the pole's foot stands on the point.
            child.translationX = point.x - child.poleOffset
            child.translationY = point.y - child.measuredHeight
        }
    }
}

/** One flag: pole, pennant in the status colour (copper without a status) and the label. */
internal class FlagView(context: Context, val flag: OverlayFlagTag) : View(context) {
    private val density = resources.displayMetrics.density
    /**
     * Without a status, as for the searched place, the pennant falls back to a fixed copper
     * colour.
     */
    val flagColor: Int = flag.status?.hexColor?.toInt() ?: android.graphics.Color.rgb(209, 154, 112)
    private val pennantPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = flagColor }
    private val polePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.WHITE
        strokeWidth = 2f * density
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.WHITE
        textSize = 12f * density
        setShadowLayer(3f * density, 0f, 0f, android.graphics.Color.BLACK)
    }
    /**
     * The horizontal distance from the view's left edge to the pole. Both drawing and placement
     * use it.
     */
    val poleOffset = 6f * density

    init {
        contentDescription = flag.label
        isClickable = true
    }

    /**
     * Width is the pole offset, plus 26 dp for the pennant, the gap and a small margin, plus the
     * label; height is fixed at 34 dp. At density 2 with a 60 px label, that gives 12 + 52 + 60 =
     * 124 by 68 pixels.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val labelWidth = labelPaint.measureText(flag.label)
        setMeasuredDimension((poleOffset + 26f * density + labelWidth).toInt(), (34f * density).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        val foot = height.toFloat()
        // The pole runs from 2 dp below the top to the bottom edge. The pennant is a triangle from
        // the top of the pole, pointing 18 dp out at 8 dp down and closing at 14 dp.
        canvas.drawLine(poleOffset, 2f * density, poleOffset, foot, polePaint)
        val pennant = android.graphics.Path().apply {
            moveTo(poleOffset, 2f * density)
            lineTo(poleOffset + 18f * density, 8f * density)
            lineTo(poleOffset, 14f * density)
            close()
        }
        canvas.drawPath(pennant, pennantPaint)
        // The dot at the pole's foot marks the spot that the Kamera plan is bound to.
        if (flag.locationDot) canvas.drawCircle(poleOffset, foot - 3f * density, 3f * density, pennantPaint)
        // The label's baseline sits 13 dp down, beside the pennant, and the label starts 4 dp past
        // the pennant's tip.
        canvas.drawText(flag.label, poleOffset + 22f * density, 13f * density, labelPaint)
    }
}

/**
 * Suche: the place search over the geocoder (results focus the map) and, below, the saved spots
 * whose name, note or motif matches the query.
 */
@Composable
internal fun SpotSearchScreen(
    spots: List<PhotoSpot>,
    geocoderEndpoint: MutableState<String>,
    onOpenSpot: (PhotoSpot) -> Unit,
    onOpenPlace: (PlaceResult) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val query = rememberSaveable { mutableStateOf("") }
    val isSearching = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val placeResults = remember { mutableStateOf<List<PlaceResult>>(emptyList()) }
    var endpointDialog by remember { mutableStateOf(false) }
    // Blank queries are ignored, and so are presses while isSearching is set. SearchPlaces
    // receives every state it may read or write, and its coroutine lives in this screen's scope.
    val search = {
        if (query.value.isNotBlank() && !isSearching.value) {
            scope.launch(block = SearchPlaces(isSearching, error, query, geocoderEndpoint, placeResults))
        }
    }
    // Spots are filtered on the trimmed query as it is typed, without a search press; only places
    // need the geocoder.
    val text = query.value.trim()
    // Matching ignores case. An empty query lists no spots and shows the hint item instead.
    val matchingSpots = if (text.isEmpty()) emptyList() else spots.filter { spot ->
        spot.name.contains(text, ignoreCase = true) ||
            spot.notes.contains(text, ignoreCase = true) ||
            spot.motifs.any { it.label.contains(text, ignoreCase = true) }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            placeholder = PhotoPlanningScreenLambdas.browseSpotsText,
            trailingIcon = {
                IconButton(
                    onClick = { search() },
                    modifier = Modifier.semantics { contentDescription = "Orte suchen" },
                    content = PhotoPlanningScreenLambdas.searchIcon
                )
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { search() })
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Orte über ${geocoderEndpoint.value.substringAfter("://").substringBefore('/')}",
                color = PlanMuted,
                fontSize = 10.sp,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            TextButton(onClick = { endpointDialog = true }, content = PhotoPlanningScreenLambdas.changeSearchServiceLabel)
        }
        if (isSearching.value) {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                color = PlanCopperLight
            )
        }
        error.value?.let { message ->
            Text(message, color = PlanCopperLight, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp))
        }
        val places = placeResults.value
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // The hint appears only for an empty query, above any place results still held from an
            // earlier search.
            if (text.isEmpty()) item(content = PhotoPlanningScreenLambdas.searchHintItem)
            // Each place is keyed by its coordinates and name, and the matching spots follow below
            // the places.
            items(
                count = places.size,
                key = SpotSearchPlaceItemKey({ place -> "place:${place.latitude},${place.longitude},${place.name}" }, places),
                contentType = SpotSearchPlaceItemContentType(SpotSearchPlaceNoContentType, places),
            ) { index ->
                val place = places[index]
                // Remembered click handler, recreated when the callback or the place changes
                val onClick = remember(onOpenPlace, place) {
                    OpenPlaceResult(onOpenPlace, place)
                }
                PlaceResultCard(
                    place,
                    onClick,
                )
            }
            items(
                count = matchingSpots.size,
                key = SpotSearchSpotItemKey({ spot -> spot.id }, matchingSpots),
                contentType = SpotSearchSpotItemContentType(SpotSearchSpotNoContentType, matchingSpots),
            ) { index ->
                // Index comes from the lazy list and is assumed to be within matchingSpots.
                val spot = matchingSpots[index]
                // Remembered click handler, recreated when the callback or the spot changes
                val onClick = remember(onOpenSpot, spot) { { onOpenSpot(spot) } }
                // Search rows pass no image, so each spot shows its status flag instead of a
                // photo.
                SpotRow(spot, null, onClick)
            }
        }
    }

    if (endpointDialog) {
        // Remembered inside the if, so each opening starts from the saved endpoint and a dismissed
        // draft is lost.
        var draft by remember { mutableStateOf(geocoderEndpoint.value) }
        // Confirming trims the draft and falls back to the default endpoint when the result is
        // empty. Closing the dialog any other way leaves the endpoint as it was.
        AlertDialog(
            onDismissRequest = { endpointDialog = false },
            title = PhotoPlanningScreenLambdas.locationSearchTitle,
            text = {
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    placeholder = PhotoPlanningScreenLambdas.nominatimUrlText,
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        geocoderEndpoint.value = draft.trim().ifEmpty { DEFAULT_GEOCODER_ENDPOINT }
                        endpointDialog = false
                    },
                    content = PhotoPlanningScreenLambdas.confirmLabel
                )
            },
            dismissButton = {
                Row {
                    // This button only resets the draft to the default; the endpoint itself
                    // changes only when confirmed.
                    TextButton(onClick = { draft = DEFAULT_GEOCODER_ENDPOINT }, content = PhotoPlanningScreenLambdas.standardLabel)
                    TextButton(onClick = { endpointDialog = false }, content = PhotoPlanningScreenLambdas.endpointCancelLabel)
                }
            },
            containerColor = PlanSurface
        )
    }
}

@Composable
internal fun PlaceResultCard(place: PlaceResult, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(PlanSurface)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("⌖", color = PlanCopperLight, fontSize = 20.sp)
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(place.name, color = PlanText, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // German formatting uses a decimal comma, so 51.1657, 10.4515 shows as "51,16570,
            // 10,45150".
            Text(String.format(Locale.GERMANY, "%.5f, %.5f", place.latitude, place.longitude), color = PlanMuted, fontSize = 11.sp)
        }
    }
}

/** Fotospots: every saved spot with its preferred photo (or any photo of it). */
@Composable
internal fun SpotArchiveScreen(spots: List<PhotoSpot>, images: List<PhotoSpotImage>, onOpenSpot: (PhotoSpot) -> Unit) {
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        if (spots.isEmpty()) {
            // The empty hint is a separate item; the spot items that follow are then simply none.
            item { EmptyMessage("Noch keine Fotospots. Halte die Karte gedrückt, um einen Fotospot anzulegen.") }
        }
        items(
            count = spots.size,
            key = SpotArchiveItemKey({ spot -> spot.id }, spots),
            contentType = SpotArchiveItemContentType(SpotArchiveNoContentType, spots),
        ) { index ->
            val spot = spots[index]
            // Prefer the spot's preferred image, otherwise any image of the spot
            val preferredImage = images.firstOrNull { image ->
                image.spotId == spot.id && image.isPreferred
            } ?: images.firstOrNull { image -> image.spotId == spot.id }
            // Each row scans all images for its spot, and scans them twice when none of its photos
            // is preferred.
            SpotRow(
                spot,
                preferredImage,
                remember(onOpenSpot, spot) { { onOpenSpot(spot) } }
            )
        }
    }
}

@Composable
internal fun SpotRow(spot: PhotoSpot, image: PhotoSpotImage?, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(PlanSurface)
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(54.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(PlanBackground),
            contentAlignment = Alignment.Center
        ) {
            // The photo is decoded in the background. Until it arrives, or if decoding fails, the
            // box shows only its background.
            val bitmap = image?.let { rememberSpotPhoto(it, 160) }
            if (image != null) {
                if (bitmap != null) {
                    Image(bitmap, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                }
                // The tagged box exists whenever the spot has an image, whether or not the bitmap
                // has loaded.
                Box(Modifier.fillMaxSize().testTag("spot-photo:${image.id}"))
            } else {
                // Without an image, the status flag stands in, drawn in the status colour.
                Text("⚑", color = Color(spot.status.hexColor), fontSize = 22.sp)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(spot.name, color = PlanText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Gives the status label followed by each motif's symbol, joined by " · ", all in the
            // status colour.
            Text(
                (listOf(spot.status.label) + spot.motifs.map { it.symbol }).joinToString(" · "),
                color = Color(spot.status.hexColor),
                fontSize = 11.sp
            )
            if (spot.notes.isNotBlank()) {
                Text(spot.notes, color = PlanMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** Reads a spot photo from the app's photo folder, scaled down to about [maxSide] pixels. */
@Composable
private fun rememberSpotPhoto(image: PhotoSpotImage, maxSide: Int): ImageBitmap? {
    val context = LocalContext.current
    // produceState starts at null and reruns when the file name or maxSide changes. The previous
    // bitmap stays visible until the new one is set.
    val bitmap by produceState<ImageBitmap?>(null, image.localFileName, maxSide) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                val file = File(context.filesDir, "spot-photos/" + image.localFileName)
                // inSampleSize is the smallest power of two for which half the sampled longer side
                // falls below maxSide. For example, a 4000 px side with maxSide 160 gives 16,
                // decoding about 250 px; a width and height of 0 give 1.
                val sample = generateSequence(1) { it * 2 }
                    .first { maxOf(image.width, image.height) / (it * 2) < maxSide }
                // decodeFile returns null for a file it cannot read, and runCatching turns any
                // exception into null as well, so a missing photo just shows nothing.
                BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })?.asImageBitmap()
            }.getOrNull()
        }
    }
    return bitmap
}

/** The detail of one spot: its facts, gallery and the actions on it. */
@Composable
private fun SpotDetailDialog(
    spot: PhotoSpot,
    images: List<PhotoSpotImage>,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onClose: () -> Unit,
    onAddToProject: () -> Unit,
    onAddPhotos: (List<Uri>) -> Unit,
    onDeletePhoto: (String) -> Unit,
    onSetPreferredPhoto: (String) -> Unit,
) {
    val context = LocalContext.current
    // An empty result, such as a cancelled picker, calls nothing.
    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        if (uris.isNotEmpty()) onAddPhotos(uris)
    }
    Dialog(onDismissRequest = onClose) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(PlanSurface)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(spot.name, color = PlanText, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                TextButton(onClick = onClose, content = PhotoPlanningScreenLambdas.closeIcon)
            }
            Text(spot.status.label, color = Color(spot.status.hexColor), fontSize = 12.sp)
            if (spot.motifs.isNotEmpty()) {
                Text(
                    spot.motifs.joinToString(" · ") { "${it.symbol} ${it.label}" },
                    color = PlanMuted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }
            spot.mainMotif?.let { Text("Hauptmotiv: ${it.label}", color = PlanCopperLight, fontSize = 12.sp) }
            if (spot.notes.isNotBlank()) {
                Text(spot.notes, color = PlanText, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
            }
            Text(
                String.format(Locale.GERMANY, "%.5f, %.5f", spot.latitude, spot.longitude),
                color = PlanMuted,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 6.dp)
            )
            Spacer(Modifier.height(10.dp))
            PhotoGallerySection(
                images = images,
                onDeletePhoto = onDeletePhoto,
                onSetPreferredPhoto = onSetPreferredPhoto,
                onAddImages = { pickImages.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
            )
            Spacer(Modifier.height(8.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = onEdit, content = PhotoPlanningScreenLambdas.editLabel)
                TextButton(onClick = onDelete, content = PhotoPlanningScreenLambdas.deleteSmallLabel)
                // Opens a geo URI at the spot, with the spot's name escaped by Uri.encode as its
                // label. Without an app to handle it, the tap is swallowed.
                TextButton(
                    onClick = {
                        val uri = Uri.parse("geo:${spot.latitude},${spot.longitude}?q=${spot.latitude},${spot.longitude}(${Uri.encode(spot.name)})")
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                    },
                    content = PhotoPlanningScreenLambdas.startNavigationLabel
                )
                TextButton(onClick = onAddToProject, content = PhotoPlanningScreenLambdas.assignProjectLabel)
                TextButton(onClick = onAddToProject, content = PhotoPlanningScreenLambdas.createProjectLabel)
                TextButton(onClick = onClose, content = PhotoPlanningScreenLambdas.closeLabel)
            }
        }
    }
}

/**
 * The photos of a spot in a row: a tap previews one, × removes it after a confirmation, ☆ makes it
 * the preferred photo; "+ Bilder" adds more.
 */
@Composable
internal fun PhotoGallerySection(
    images: List<PhotoSpotImage>,
    onDeletePhoto: (String) -> Unit,
    onSetPreferredPhoto: (String) -> Unit,
    onAddImages: () -> Unit,
) {
    var previewImage by remember { mutableStateOf<PhotoSpotImage?>(null) }
    var removingImage by remember { mutableStateOf<PhotoSpotImage?>(null) }
    // Remembered once, so both lambdas stay the same objects and the per-photo remember calls
    // below key on stable values.
    val onPreview: (PhotoSpotImage) -> Unit = remember { { image -> previewImage = image } }
    val onRemove: (PhotoSpotImage) -> Unit = remember { { image -> removingImage = image } }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Bilder (${images.size})", color = PlanText, fontSize = 13.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = onAddImages, content = PhotoPlanningScreenLambdas.addImagesLabel)
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(
                count = images.size,
                key = PhotoGalleryItemKey({ image -> image.id }, images),
                contentType = PhotoGalleryItemContentType(PhotoGalleryNoContentType, images),
            ) { index ->
                val image = images[index]
                // Preview and remove are wrapped once per photo, while onSetPreferredPhoto gets a
                // new lambda on every composition.
                SpotPhotoThumbnail(
                    image = image,
                    onPreview = remember(onPreview, image) {
                        PreviewGalleryImage(onPreview, image)
                    },
                    onRemove = remember(onRemove, image) {
                        RemoveGalleryImage(onRemove, image)
                    },
                    onSetPreferredPhoto = { onSetPreferredPhoto(image.id) },
                )
            }
        }
    }
    // The preview decodes the file again at about 1280 px, independently of the thumbnail's 240 px
    // bitmap.
    previewImage?.let { image ->
        Dialog(onDismissRequest = { previewImage = null }) {
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(PlanSurface)
                    .padding(10.dp),
                horizontalAlignment = Alignment.End
            ) {
                val bitmap = rememberSpotPhoto(image, 1280)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(280.dp)
                        .testTag("photo-preview:${image.id}"),
                    contentAlignment = Alignment.Center
                ) {
                    if (bitmap != null) Image(bitmap, contentDescription = null, modifier = Modifier.fillMaxSize())
                }
                TextButton(onClick = { previewImage = null }, content = PhotoPlanningScreenLambdas.closeDialogLabel)
            }
        }
    }
    // Removal waits for this confirmation. Confirming passes the image id to onDeletePhoto and
    // closes the dialog.
    removingImage?.let { image ->
        AlertDialog(
            onDismissRequest = { removingImage = null },
            title = PhotoPlanningScreenLambdas.removeImageTitle,
            text = PhotoPlanningScreenLambdas.removeImageText,
            confirmButton = {
                TextButton(
                    onClick = {
                        onDeletePhoto(image.id)
                        removingImage = null
                    },
                    content = PhotoPlanningScreenLambdas.removeLabel
                )
            },
            dismissButton = { TextButton(onClick = { removingImage = null }, content = PhotoPlanningScreenLambdas.removeCancelLabel) },
            containerColor = PlanSurface
        )
    }
}

@Composable
internal fun SpotPhotoThumbnail(
    image: PhotoSpotImage,
    onPreview: () -> Unit,
    onRemove: () -> Unit,
    onSetPreferredPhoto: () -> Unit,
) {
    // The whole tile opens the preview. The star and the × are clickable children, so a tap on
    // either triggers only its own action.
    Box(
        modifier = Modifier
            .size(96.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(PlanBackground)
            .border(1.dp, if (image.isPreferred) PlanCopperLight else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = onPreview)
            .testTag("spot-photo:${image.id}")
    ) {
        val bitmap = rememberSpotPhoto(image, 240)
        if (bitmap != null) {
            Image(bitmap, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
        // The star always calls onSetPreferredPhoto, even on the photo that is already preferred.
        Text(
            if (image.isPreferred) "★" else "☆",
            color = PlanCopperLight,
            fontSize = 18.sp,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .semantics { contentDescription = if (image.isPreferred) "Titelbild" else "Als Titelbild festlegen" }
                .clickable(onClick = onSetPreferredPhoto)
                .padding(6.dp)
        )
        Text(
            "×",
            color = PlanText,
            fontSize = 18.sp,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .semantics { contentDescription = "Bild entfernen" }
                .clickable(onClick = onRemove)
                .padding(horizontal = 8.dp, vertical = 2.dp)
        )
    }
}

/** The speech recognizer's request: free dictation in the device language. */
internal fun dictationIntent(): Intent =
    Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())

/**
 * Creates or edits a spot: name, status, motifs with a main motif, a note typed or dictated, and
 * own photos; "Speichern" hands the spot and the picked photos to [onSave].
 */
@Composable
internal fun SpotEditorDialog(
    spot: PhotoSpot,
    isNew: Boolean,
    onSave: (PhotoSpot, List<Uri>) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Name, note and status survive recreation through rememberSaveable. Motifs, the main motif
    // and the picked photos are plain remembered state.
    var name by rememberSaveable { mutableStateOf(spot.name) }
    var note by rememberSaveable { mutableStateOf(spot.notes) }
    var status by rememberSaveable { mutableStateOf(spot.status) }
    var motifs by remember { mutableStateOf(spot.motifs) }
    var mainMotif by remember { mutableStateOf(spot.mainMotif) }
    var pickedUris by remember { mutableStateOf<List<Uri>>(emptyList()) }
    val dictationActive = remember { mutableStateOf(false) }
    val dictationFinishing = remember { mutableStateOf(false) }
    val speechRecognizer = remember { mutableStateOf<SpeechRecognizer?>(null) }
    // A main-thread handler shared with the recognition listener; stopping dictation clears its
    // pending callbacks.
    val speechHandler = remember { Handler(Looper.getMainLooper()) }
    // Appends a transcript to the note with one space and drops empty parts. For example, "Sonne "
    // plus " Nebel" gives "Sonne Nebel", and an empty note takes the transcript alone.
    val insertTranscript = rememberUpdatedState<(String) -> Unit> { transcript ->
        note = listOf(note.trimEnd(), transcript.trim()).filter { it.isNotEmpty() }.joinToString(" ")
    }
    // New picks are added to the earlier ones, and distinct drops a photo that was picked twice.
    val pickPhotos = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        pickedUris = (pickedUris + uris).distinct()
    }
    val microphonePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            Toast.makeText(context, "Ohne Mikrofon ist kein Diktat möglich.", Toast.LENGTH_SHORT).show()
            return@rememberLauncherForActivityResult
        }
        // One recognizer is created on the first grant and reused afterwards. Each grant installs
        // a new listener before listening starts.
        val recognizer = speechRecognizer.value ?: SpeechRecognizer.createSpeechRecognizer(context).also { speechRecognizer.value = it }
        recognizer.setRecognitionListener(
            DictationRecognitionListener(
                dictationFinishing, speechHandler, context, dictationActive, recognizer, insertTranscript
            )
        )
        dictationActive.value = true
        // If startListening throws, the running flag is cleared again, so the icon goes back to
        // the microphone.
        runCatching { recognizer.startListening(dictationIntent()) }.onFailure { dictationActive.value = false }
    }
    DisposableEffect(Unit) {
        // StopDictationOnDispose receives the handler, the running flag and the recognizer holder
        // for when the dialog leaves composition.
        StopDictationOnDispose(speechHandler, dictationActive, speechRecognizer)
    }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(PlanSurface)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (isNew) "Neuer Fotospot" else "Fotospot bearbeiten",
                    color = PlanText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                TextButton(onClick = onDismiss, content = PhotoPlanningScreenLambdas.closeIcon)
            }
            Text(String.format(Locale.GERMANY, "%.5f, %.5f", spot.latitude, spot.longitude), color = PlanMuted, fontSize = 11.sp)
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                placeholder = PhotoPlanningScreenLambdas.spotNameHint,
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
            )
            EditorHeading("Status")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SpotStatus.entries.forEach { entry ->
                    PlanChip(entry.label, entry == status, { status = entry }, dot = Color(entry.hexColor))
                }
            }
            EditorHeading("Motive")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SpotMotif.entries.forEach { motif ->
                    PlanChip("${motif.symbol} ${motif.label}", motif in motifs, {
                        motifs = if (motif in motifs) motifs - motif else motifs + motif
                        // Runs after motifs has been updated, so it clears the main motif only
                        // when that motif has just been removed.
                        if (motif !in motifs && mainMotif == motif) mainMotif = null
                    })
                }
            }
            // The main-motif chips list only the chosen motifs, in SpotMotif order. Tapping the
            // current main motif unsets it.
            if (motifs.isNotEmpty()) {
                EditorHeading("Hauptmotiv")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    SpotMotif.entries.filter { it in motifs }.forEach { motif ->
                        PlanChip(
                            motif.label,
                            motif == mainMotif,
                            { mainMotif = if (mainMotif == motif) null else motif },
                            modifier = Modifier.semantics { contentDescription = "Hauptmotiv ${motif.label}" }
                        )
                    }
                }
            }
            EditorHeading("Notiz")
            OutlinedTextField(
                value = note,
                onValueChange = { note = it },
                placeholder = PhotoPlanningScreenLambdas.noteHint,
                minLines = 3,
                modifier = Modifier.fillMaxWidth(),
                trailingIcon = {
                    Text(
                        if (dictationActive.value) "■" else "🎙",
                        color = PlanCopperLight,
                        fontSize = 18.sp,
                        modifier = Modifier
                            .semantics { contentDescription = if (dictationActive.value) "Diktat beenden" else "Notiz einsprechen" }
                            .clickable {
                                // Stopping clears the running flag, marks dictation as finishing,
                                // drops pending handler work and asks the recognizer to stop.
                                if (dictationActive.value) {
                                    dictationActive.value = false
                                    dictationFinishing.value = true
                                    speechHandler.removeCallbacksAndMessages(null)
                                    speechRecognizer.value?.stopListening()
                                } else if (!SpeechRecognizer.isRecognitionAvailable(context)) {
                                    Toast.makeText(context, "Spracherkennung ist auf diesem Gerät nicht verfügbar.", Toast.LENGTH_SHORT).show()
                                } else {
                                    microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
                                }
                            }
                            .padding(10.dp)
                    )
                }
            )
            // The status line shows while dictation is running or finishing, and disappears once
            // both flags are false.
            if (dictationActive.value || dictationFinishing.value) {
                Text(
                    if (dictationActive.value) "Diktat läuft …" else "Diktat wird abgeschlossen …",
                    color = PlanCopperLight,
                    fontSize = 11.sp
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
                TextButton(
                    onClick = { pickPhotos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    content = PhotoPlanningScreenLambdas.pickOwnPhotosLabel
                )
                // The count includes every distinct photo picked since the dialog opened.
                if (pickedUris.isNotEmpty()) {
                    Text("${pickedUris.size} Foto(s) gewählt", color = PlanMuted, fontSize = 11.sp)
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = onDismiss, content = PhotoPlanningScreenLambdas.cancelLabel)
                // Saving trims the name and note, keeps the main motif only if it is still a
                // chosen motif, and stamps updatedAt. The caller closes the dialog. The button is
                // disabled while the name is blank, so a name made only of spaces never saves.
                Button(
                    onClick = {
                        onSave(
                            spot.copy(
                                name = name.trim(),
                                status = status,
                                motifs = motifs,
                                mainMotif = mainMotif?.takeIf { it in motifs },
                                notes = note.trim(),
                                updatedAt = System.currentTimeMillis()
                            ),
                            pickedUris
                        )
                    },
                    enabled = name.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = PlanCopperLight),
                    content = PhotoPlanningScreenLambdas.saveButtonLabel
                )
            }
        }
    }
}

@Composable
private fun EditorHeading(text: String) {
    Text(text, color = PlanCopperLight, fontSize = 12.sp, modifier = Modifier.padding(top = 12.dp, bottom = 6.dp))
}
