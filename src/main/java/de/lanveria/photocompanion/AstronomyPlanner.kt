package de.lanveria.photocompanion

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.maplibre.android.geometry.LatLng

private val PaneSurface = Color(0xF01A1816)
private val SunColor = Color(0xFFF1B167)
private val MoonColor = Color(0xFF97CBFF)

/**
 * The planning moment and places the planner shares between its sections: date and minute of the
 * day (1440 is 00:00 of the next day), zone, display mode, camera site, motif and the camera plan,
 * all read from the current project when it loads and saved back into it on every change.
 * [mapState] is what the map's sun and moon overlay draws.
 */
internal class AstronomyPlanning(
    val date: MutableState<LocalDate>,
    val minute: MutableState<Int>,
    val zone: MutableState<ZoneId>,
    val mode: MutableState<CelestialDisplayMode>,
    val manualSite: MutableState<LatLng?>,
    val motifPosition: MutableState<LatLng?>,
    val cameraPlan: MutableState<CameraPlanState?>,
    val refresh: MutableState<Int>,
    val project: PhotoProject?,
    val site: LatLng,
    val mapState: AstronomyMapState?,
) {
    // Minute 1440 means 00:00 of the next day, so date and time move over together.
    // rememberAstronomyPlanning computes the same pair, and both must stay in step.
    val effectiveDate: LocalDate get() = if (minute.value >= 1440) date.value.plusDays(1) else date.value
    val effectiveTime: LocalTime get() = if (minute.value >= 1440) LocalTime.MIDNIGHT else LocalTime.of(minute.value / 60, minute.value % 60)

    /** A camera dragged on the map moves the site and the camera plan with it. */
    fun moveCamera(position: LatLng) {
        manualSite.value = position
        // With no plan yet, a new one is started for the current project; its id is null when
        // there is none.
        cameraPlan.value = (cameraPlan.value ?: CameraPlanState(projectId = project?.id))
            .copy(latitude = position.latitude, longitude = position.longitude)
    }

    /** The plan changed in the camera section; its position is the camera site. */
    fun changePlan(plan: CameraPlanState) {
        cameraPlan.value = plan
        // Only a plan with both coordinates moves the site; otherwise the previous site stays.
        if (plan.latitude != null && plan.longitude != null) manualSite.value = LatLng(plan.latitude, plan.longitude)
    }
}

/** The mode saved over a project's [projectMode]: its sky mode "STARS" stays while the planner shows both bodies. */
internal fun CelestialDisplayMode.storedMode(projectMode: String?): String =
    if (this == CelestialDisplayMode.BOTH && projectMode == "STARS") projectMode else name

/** The minute of the day of [time]. */
internal fun minuteOfDay(time: LocalTime): Int = time.hour * 60 + time.minute

/**
 * The camera plan a project holds: its camera, lens, focal length (or the lens's shortest one),
 * position, direction and accessories, with the horizontal field of view of that camera and focal
 * length.
 */
internal fun cameraPlanOf(project: PhotoProject, store: PhotoProjectStore): CameraPlanState {
    val camera = store.camera(project.cameraId)
    // A planned focal length wins; otherwise the lens's shortest one is used, or null when the
    // store yields no lens.
    val focal = project.plannedFocalLengthMm ?: store.lens(project.lensId)?.minimumFocalLengthMm
    // The sensor's horizontal extent is its width in landscape and its height otherwise.
    val sensor = camera?.let { if (project.orientation == ImageOrientation.LANDSCAPE) it.sensorWidthMm else it.sensorHeightMm }
    return CameraPlanState(
        projectId = project.id,
        spotId = project.primarySpotId,
        cameraId = project.cameraId,
        lensId = project.lensId,
        focalLengthMm = focal,
        orientation = project.orientation,
        latitude = project.cameraLatitude,
        longitude = project.cameraLongitude,
        azimuthDegrees = project.cameraAzimuthDegrees,
        tiltDegrees = project.cameraTiltDegrees,
        accessoryIds = project.accessoryIds,
        plannedDate = project.plannedDate,
        plannedTime = project.captureStartTime,
        fovDegrees = horizontalFieldOfViewDegrees(sensor, focal),
    )
}

/**
 * Holds the planning moment for the planner: starts at now in the device zone, takes the current
 * project's date, time, mode, zone, camera and motif once it has loaded, keeps the day's sun and
 * moon data and the positions at the chosen minute for the map, and saves every change into the
 * project.
 */
@Composable
internal fun rememberAstronomyPlanning(projectStore: PhotoProjectStore, spots: List<PhotoSpot>): AstronomyPlanning {
    // Taken once, so recompositions don't move the starting moment.
    val now = remember { ZonedDateTime.now() }
    val date = remember { mutableStateOf(now.toLocalDate()) }
    val minute = remember { mutableStateOf(minuteOfDay(now.toLocalTime())) }
    val zone = remember { mutableStateOf(now.zone) }
    val mode = remember { mutableStateOf(CelestialDisplayMode.BOTH) }
    val manualSite = remember { mutableStateOf<LatLng?>(null) }
    val motifPosition = remember { mutableStateOf<LatLng?>(null) }
    val cameraPlan = remember { mutableStateOf<CameraPlanState?>(null) }
    // Incrementing refresh reloads the project, because refresh is a key of the produceState
    // below.
    val refresh = remember { mutableStateOf(0) }
    // The id whose stored choice has been applied. It guards both the take-over and the auto-save.
    val appliedProjectId = remember { mutableStateOf<String?>(null) }
    val astronomyProject = produceState<PhotoProject?>(null, projectStore, refresh.value) {
        value = withContext(Dispatchers.IO) { projectStore.currentProject() }
    }.value
    val projectId = astronomyProject?.id

    // The project's stored choice is taken over once per project; later reloads keep the user's.
    LaunchedEffect(projectId) {
        // This is the project read in this composition. The effect restarts only when the id
        // changes, not when the same project reloads.
        val project = astronomyProject ?: return@LaunchedEffect
        if (appliedProjectId.value == project.id) return@LaunchedEffect
        // A missing or unparsable stored value leaves the current date, time or zone in place.
        runCatching { LocalDate.parse(project.plannedDate) }.getOrNull()?.let { date.value = it }
        runCatching { LocalTime.parse(project.captureStartTime) }.getOrNull()?.let { minute.value = minuteOfDay(it) }
        // The atlas's "STARS" shows both bodies here and stays the project's mode (storedMode).
        mode.value = runCatching { CelestialDisplayMode.valueOf(project.astronomyMode) }.getOrDefault(CelestialDisplayMode.BOTH)
        runCatching { ZoneId.of(project.astronomyZoneId) }.getOrNull()?.let { zone.value = it }
        // Camera and motif are taken over as stored, null included, so the places of a previous
        // project don't carry over.
        manualSite.value = if (project.cameraLatitude != null && project.cameraLongitude != null) {
            LatLng(project.cameraLatitude, project.cameraLongitude)
        } else null
        motifPosition.value = if (project.motifLatitude != null && project.motifLongitude != null) {
            LatLng(project.motifLatitude, project.motifLongitude)
        } else null
        // Reads camera and lens from the store, hence IO.
        cameraPlan.value = withContext(Dispatchers.IO) { cameraPlanOf(project, projectStore) }
        // Set last, so the auto-save starts only once every field holds the project's values and a
        // half-applied state is never written back.
        appliedProjectId.value = project.id
    }

    // Without a manual site, the first spot is used, and without spots a fixed coordinate.
    val site = manualSite.value
        ?: spots.firstOrNull()?.let { LatLng(it.latitude, it.longitude) }
        ?: LatLng(51.1657, 10.4515)
    // The same mapping as AstronomyPlanning.effectiveDate and effectiveTime; the two must change
    // together.
    val effectiveDate = if (minute.value >= 1440) date.value.plusDays(1) else date.value
    val timeOfDay = if (minute.value >= 1440) LocalTime.MIDNIGHT else LocalTime.of(minute.value / 60, minute.value % 60)
    // Recomputed only when the day, site or zone changes, so moving the minute doesn't redo the
    // day's events.
    val daily = produceState<DailyAstronomy?>(null, effectiveDate, site, zone.value) {
        value = withContext(Dispatchers.Default, ComputePlanningDailyAstronomy(effectiveDate, site, zone))
    }.value
    val positions = produceState<Pair<CelestialPosition, CelestialPosition>?>(null, effectiveDate, timeOfDay, site, zone.value) {
        value = withContext(Dispatchers.Default, ComputePlanningSunMoonPositions(effectiveDate, timeOfDay, site, zone))
    }.value

    // Every change of the moment, places or plan goes into the project, once its choice was taken.
    LaunchedEffect(projectId, appliedProjectId.value, minute.value, date.value, manualSite.value, motifPosition.value, cameraPlan.value, mode.value, zone.value) {
        // Nothing is saved before the project's own choice is applied, so the starting defaults
        // never overwrite it.
        if (projectId == null || appliedProjectId.value != projectId) return@LaunchedEffect
        // Any change of a key restarts the effect and cancels the previous save coroutine.
        withContext(
            Dispatchers.IO,
            AutoSavePlanToProject(projectStore, projectId, minute, date, manualSite, motifPosition, cameraPlan, mode, zone)
        )
    }

    // The map's camera azimuth is the bearing from the manual site to the motif when both are set;
    // otherwise it is the plan's stored azimuth. The fallback site is never used for the bearing.
    val camera = manualSite.value
    val motif = motifPosition.value
    // produceState keeps its last value while it recomputes. So mapState is null only until the
    // first results arrive, and after a change it briefly shows the previous ones.
    val mapState = if (daily != null && positions != null) {
        AstronomyMapState(
            latitude = site.latitude,
            longitude = site.longitude,
            date = effectiveDate,
            time = timeOfDay,
            zone = zone.value,
            mode = mode.value,
            sun = positions.first,
            moon = positions.second,
            daily = daily,
            projectName = astronomyProject?.name,
            cameraAzimuthDegrees = if (camera != null && motif != null) bearingBetween(camera, motif) else cameraPlan.value?.azimuthDegrees,
            horizontalFovDegrees = cameraPlan.value?.fovDegrees,
        )
    } else {
        null
    }
    return AstronomyPlanning(date, minute, zone, mode, manualSite, motifPosition, cameraPlan, refresh, astronomyProject, site, mapState)
}

private val TimeFormat = DateTimeFormatter.ofPattern("HH:mm")
/**
 * German locale for the weekday abbreviation.
 */
private val DateFormat = DateTimeFormatter.ofPattern("EEE, dd.MM.yyyy", java.util.Locale.GERMAN)

private fun LocalTime?.label(): String = this?.format(TimeFormat) ?: "—"

/**
 * Both values are rounded to whole degrees; the compass point comes from the unrounded azimuth.
 */
private fun CelestialPosition.label(): String =
    "Azimut ${Math.round(azimuth)}° $cardinalDirection · Höhe ${Math.round(altitude)}°"

/**
 * Light planning over the map (Licht and Mond): the moment and display controls, the day's
 * altitude curve with its time slider, the day's sun and moon times and the positions at the
 * chosen minute, the hand-over to the sky atlas and, when the project holds a sky target, a button
 * that clears it.
 */
@Composable
internal fun AstronomyPlannerPane(
    planning: AstronomyPlanning,
    projectStore: PhotoProjectStore,
    onOpenAtlas: (LocalDate, LocalTime, ZoneId, Double, Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val site = planning.site
    val zone = planning.zone
    val effectiveDate = planning.effectiveDate
    val effectiveTime = planning.effectiveTime
    // The pane computes its own day and positions, with the same keys as
    // rememberAstronomyPlanning. effectiveDate and effectiveTime already carry the 1440 mapping.
    val daily = produceState<DailyAstronomy?>(null, effectiveDate, site, zone.value) {
        value = withContext(Dispatchers.Default, ComputePaneDailyAstronomy(effectiveDate, site, zone))
    }.value
    val positions = produceState<Pair<CelestialPosition, CelestialPosition>?>(null, effectiveDate, effectiveTime, site, zone.value) {
        value = withContext(Dispatchers.Default, ComputePaneSunMoonPositions(effectiveDate, effectiveTime, site, zone))
    }.value
    val mode = planning.mode.value
    val showArCamera = remember { mutableStateOf(false) }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(max = 420.dp)
            .background(PaneSurface, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        planning.project?.let { Text("Projekt: ${it.name}", color = PlanMuted, fontSize = 11.sp) }
        // "Jetzt" takes the current moment in the chosen zone, not the device zone.
        AstronomyControlPanel(
            date = planning.date.value,
            minute = planning.minute.value,
            zone = zone.value,
            mode = mode,
            onDateChange = { planning.date.value = it },
            onNow = {
                val now = ZonedDateTime.now(zone.value)
                planning.date.value = now.toLocalDate()
                planning.minute.value = minuteOfDay(now.toLocalTime())
            },
            onZoneChanged = { zone.value = it },
            onModeChange = { planning.mode.value = it },
        )
        // The timeline appears only once mapState exists, that is after the first sun and moon
        // results.
        planning.mapState?.let { state ->
            CelestialTimeline(state = state, minute = planning.minute.value, onMinuteChange = { planning.minute.value = it })
        }
        if (daily != null) {
            if (mode != CelestialDisplayMode.MOON) {
                Text("☼ Sonne", color = SunColor, fontSize = 13.sp)
                // Without a sunrise on this date, one line replaces both the rise and the set
                // time.
                if (daily.hasSunrise) {
                    Text("Aufgang ${daily.sunRise.label()} · Untergang ${daily.sunSet.label()}", color = PlanText, fontSize = 12.sp)
                } else {
                    Text("Heute kein Sonnenaufgang oder -untergang", color = PlanText, fontSize = 12.sp)
                }
                Text("Bürgerliche Dämmerung ${daily.civilDawn.label()} / ${daily.civilDusk.label()}", color = PlanMuted, fontSize = 12.sp)
                Text(
                    "Goldene Stunde ${daily.goldenMorningStart.label()}–${daily.goldenMorningEnd.label()} · " +
                        "${daily.goldenEveningStart.label()}–${daily.goldenEveningEnd.label()}",
                    color = PlanMuted, fontSize = 12.sp
                )
                Text(
                    "Blaue Stunde ${daily.blueMorningStart.label()}–${daily.blueMorningEnd.label()} · " +
                        "${daily.blueEveningStart.label()}–${daily.blueEveningEnd.label()}",
                    color = PlanMuted, fontSize = 12.sp
                )
                positions?.let { Text("Sonne ${effectiveTime.label()}: ${it.first.label()}", color = PlanText, fontSize = 12.sp) }
            }
            if (mode != CelestialDisplayMode.SUN) {
                Text("☾ Mond", color = MoonColor, fontSize = 13.sp)
                // Shows only the moon's rise and set on this date; a rise that comes tomorrow
                // shows "—".
                Text("Aufgang ${daily.moonRise.label()} · Untergang ${daily.moonSet.label()}", color = PlanText, fontSize = 12.sp)
                // Phase and illumination are those of local noon on the date.
                Text("${daily.moonPhase} · ${daily.moonIllumination} % beleuchtet", color = PlanMuted, fontSize = 12.sp)
                positions?.let { Text("Mond ${effectiveTime.label()}: ${it.second.label()}", color = PlanText, fontSize = 12.sp) }
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { showArCamera.value = true }, content = PhotoPlanningScreenLambdas.arCameraLabel)
            TextButton(onClick = { onOpenAtlas(effectiveDate, effectiveTime, zone.value, site.latitude, site.longitude) }) {
                Text("✦ Himmelsatlas", color = PlanCopperLight, fontSize = 13.sp)
            }
            if (planning.motifPosition.value != null) {
                TextButton(onClick = { planning.motifPosition.value = null }, content = PhotoPlanningScreenLambdas.removeMotifLabel)
            }
            // The target comes from the project as last loaded; the button appears only while the
            // project holds one.
            planning.project?.celestialTargetName?.let { target ->
                TextButton(
                    onClick = {
                        scope.launch(block = ClearCelestialTarget(projectStore, planning.project.id, planning.refresh))
                    }
                ) {
                    Text("$target entfernen", color = PlanMuted, fontSize = 12.sp)
                }
            }
        }
    }

    // A pose taken over in the AR camera becomes the planning moment and camera site, and is saved
    // into the project (a new one when none is current).
    if (showArCamera.value) {
        // The dialog starts from the plan's direction, then the project's, then 0°.
        val plan = planning.cameraPlan.value
        // In onApply the site is moved before azimuth and tilt are copied, because moveCamera
        // creates the plan when none exists and the copy does nothing on a null plan.
        AstroArCameraDialog(
            project = planning.project,
            mode = mode.storedMode(planning.project?.astronomyMode),
            latitude = site.latitude,
            longitude = site.longitude,
            azimuthDegrees = plan?.azimuthDegrees ?: planning.project?.cameraAzimuthDegrees ?: 0.0,
            tiltDegrees = plan?.tiltDegrees ?: planning.project?.cameraTiltDegrees ?: 0.0,
            plannedHorizontalFov = plan?.fovDegrees,
            plannedVerticalFov = null,
            date = effectiveDate,
            time = effectiveTime,
            zone = zone.value,
            onApply = { pose ->
                showArCamera.value = false
                planning.date.value = pose.date
                planning.minute.value = minuteOfDay(pose.time)
                planning.moveCamera(LatLng(pose.latitude, pose.longitude))
                planning.cameraPlan.value = planning.cameraPlan.value?.copy(azimuthDegrees = pose.azimuthDegrees, tiltDegrees = pose.tiltDegrees)
                scope.launch {
                    // Runs with the launched coroutine scope as its receiver.
                    SaveArPoseToProject(planning.project, projectStore, pose, planning.mode, zone)(this)
                    // After the save, the project is reloaded so the planner reads back what was
                    // stored.
                    planning.refresh.value++
                }
            },
            onDismiss = { showArCamera.value = false }
        )
    }
}

/**
 * Date (a day back or on), time, "Jetzt", display mode Sonne/Mond/Beide and the zone of the photo
 * spot, picked from a searchable list of zone ids.
 */
@Composable
internal fun AstronomyControlPanel(
    date: LocalDate,
    minute: Int,
    zone: ZoneId,
    mode: CelestialDisplayMode,
    onDateChange: (LocalDate) -> Unit,
    onNow: () -> Unit,
    onZoneChanged: (ZoneId) -> Unit,
    onModeChange: (CelestialDisplayMode) -> Unit,
) {
    // The search text is remembered outside the dialog, so closing and reopening keeps it.
    val zoneDialog = remember { mutableStateOf(false) }
    val zoneSearch = remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Stepping the date keeps the chosen minute.
        TextButton(onClick = { onDateChange(date.minusDays(1)) }) { Text("‹", color = PlanCopperLight, fontSize = 18.sp) }
        Text(date.format(DateFormat), color = PlanText, fontSize = 13.sp)
        TextButton(onClick = { onDateChange(date.plusDays(1)) }) { Text("›", color = PlanCopperLight, fontSize = 18.sp) }
        // Minute 1440 reads as 24:00, keeping it apart from the day's 00:00.
        Text(if (minute >= 1440) "24:00" else "%02d:%02d".format(minute / 60, minute % 60), color = PlanText, fontSize = 15.sp)
        TextButton(onClick = onNow, content = PhotoPlanningScreenLambdas.nowLabel)
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        CelestialDisplayMode.entries.forEach { entry ->
            TextButton(onClick = { onModeChange(entry) }) {
                Text(entry.title, color = if (entry == mode) PlanCopperLight else PlanMuted, fontSize = 13.sp)
            }
        }
        TextButton(onClick = { zoneDialog.value = true }) { Text(zone.id, color = PlanText, fontSize = 12.sp) }
    }
    if (zoneDialog.value) {
        // Remembered inside the open dialog, so the sorted list is rebuilt each time the dialog
        // opens.
        val zoneIds = remember { ZoneId.getAvailableZoneIds().sorted() }
        val filteredZoneIds = zoneIds.filter { it.contains(zoneSearch.value.trim(), ignoreCase = true) }
        // A class can't stand in for a composable lambda at run time, so the row is called from one.
        val zoneRow = ZonePickerRow(
            filteredZoneIds, onZoneChanged, zoneDialog, zoneSearch
        )
        // The picker opens in the pane, under the controls, so the map stays in view.
        Column {
            PhotoPlanningScreenLambdas.timeZoneTitle()
            OutlinedTextField(
                value = zoneSearch.value,
                onValueChange = { zoneSearch.value = it },
                placeholder = PhotoPlanningScreenLambdas.timeZoneExample,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // A lazy list inside the pane's vertical scroll needs a bounded height; without the
            // cap it would be measured with infinite height and fail.
            LazyColumn(modifier = Modifier.heightIn(max = 240.dp)) {
                items(
                    count = filteredZoneIds.size,
                    key = ZonePickerItemKey({ it }, filteredZoneIds),
                    contentType = ZonePickerItemContentType(
                        ZonePickerNoContentType, filteredZoneIds
                    ),
                    itemContent = { index -> zoneRow(this, index) }
                )
            }
            // "Done" closes the picker without changing the zone.
            TextButton(onClick = { zoneDialog.value = false }, content = PhotoPlanningScreenLambdas.doneLabel)
        }
    }
}

/**
 * A dialog for a list, drawn over the planner's map area: title, the content with its lazy list,
 * and the buttons at the end; a tap beside it dismisses it.
 */
@Composable
internal fun ListDialog(
    onDismissRequest: () -> Unit,
    title: @Composable () -> Unit,
    buttons: @Composable RowScope.() -> Unit,
    content: @Composable () -> Unit,
) {
    // The full-size scrim catches taps beside the dialog and dismisses it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(onClick = onDismissRequest),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .padding(24.dp)
                .fillMaxWidth()
                .background(PlanBackground, RoundedCornerShape(24.dp))
                .clickable(enabled = false, onClick = {})
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            ProvideTextStyle(MaterialTheme.typography.titleLarge, title)
            content()
            Row(modifier = Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp), content = buttons)
        }
    }
}

/**
 * The day's altitude curves of sun and moon over the horizon line, a mark at the chosen minute,
 * and the slider that moves it (0 … 1440, where 1440 is 00:00 of the next day).
 */
@Composable
internal fun CelestialTimeline(state: AstronomyMapState, minute: Int, onMinuteChange: (Int) -> Unit) {
    // Keyed on day, place and zone, not on the minute, so moving the slider doesn't recompute the
    // 1441 samples.
    val samples = produceState(emptyList<CelestialAltitudeSample>(), state.date, state.latitude, state.longitude, state.zone) {
        value = withContext(Dispatchers.Default, ComputeTimelineAltitudeCurve(state))
    }.value
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(72.dp)
    ) {
        // The horizon sits at mid-height: +90° maps to the top edge and −90° to the bottom.
        val horizon = size.height / 2f
        drawLine(PlanMuted.copy(alpha = 0.5f), Offset(0f, horizon), Offset(size.width, horizon), strokeWidth = 1f)
        fun curve(altitude: (CelestialAltitudeSample) -> Double, color: Color) {
            // Nothing is drawn before the first samples arrive.
            if (samples.isEmpty()) return
            val path = Path()
            samples.forEachIndexed { index, sample ->
                val x = sample.minuteOfDay / 1440f * size.width
                // For example, 45° on the 72 dp canvas lies 18 dp above the horizon.
                val y = horizon - (altitude(sample) / 90.0).toFloat() * horizon
                if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            drawPath(path, color, style = Stroke(width = 2.dp.toPx()))
        }
        if (state.mode != CelestialDisplayMode.MOON) curve({ it.sunAltitude }, SunColor)
        if (state.mode != CelestialDisplayMode.SUN) curve({ it.moonAltitude }, MoonColor)
        // Clamped so the mark stays on the canvas for any minute.
        val x = minute.coerceIn(0, 1440) / 1440f * size.width
        drawLine(PlanCopperLight, Offset(x, 0f), Offset(x, size.height), strokeWidth = 2.dp.toPx())
    }
    Slider(
        value = minute.toFloat(),
        onValueChange = { onMinuteChange(Math.round(it).coerceIn(0, 1440)) },
        valueRange = 0f..1440f,
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * The planner's hand-over to the sky atlas: remembers the planner section to come back to, seeds
 * the atlas with the planner's date, time, zone and place, stores them in the current project and
 * then opens the atlas.
 */
internal fun openAtlasFromPlanner(
    scope: kotlinx.coroutines.CoroutineScope,
    plannerSection: MutableState<PlannerSection>,
    atlasReturnSection: MutableState<PlannerSection>,
    atlasOpenedFromPlanner: MutableState<Boolean>,
    pendingAtlasSeed: MutableState<AtlasPlanningSeed?>,
    localProjects: PhotoProjectStore,
    selectedTool: MutableState<String?>,
    date: LocalDate,
    time: LocalTime,
    zone: ZoneId,
    latitude: Double,
    longitude: Double,
) {
    // Remembered before switching, so the atlas can return to the section it was opened from.
    atlasReturnSection.value = plannerSection.value
    atlasOpenedFromPlanner.value = true
    // The seed is set before the atlas opens, so it starts at the planner's moment and place.
    pendingAtlasSeed.value = AtlasPlanningSeed(date, time, zone, latitude, longitude)
    // Saving the time and opening the atlas happen in the launched coroutine, after the states
    // above are set.
    scope.launch(block = SavePlanTimeAndOpenSkyAtlas(localProjects, date, time, latitude, longitude, zone, selectedTool))
}
