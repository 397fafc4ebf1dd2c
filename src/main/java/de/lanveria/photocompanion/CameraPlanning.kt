/*
 * Builds the camera-planning panel that sits over the map, plus the helpers it relies on. The
 * panel never stores the plan itself. Every edit copies the CameraPlanState it was given and
 * passes the copy to onPlanChange, so the caller owns the plan and must hand the new one back
 * before the screen shows the change. withGear derives focal length and field of view from a
 * chosen camera and lens. saveCameraPlan merges the plan into a PhotoProject when Save is pressed.
 * Gear lookups, accessory loading, place searches and saving run on the IO dispatcher, while the
 * result toast and onSaved run on Main.
 */
package de.lanveria.photocompanion

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Camera planning colours, the planner's palette.
internal val CameraBackground = Color(0xFF0D0C0B)
internal val CameraText = Color(0xFFF2EEE9)
internal val CameraMuted = Color(0xFFB8B0A9)
internal val CameraCopperLight = Color(0xFFD19A70)
/**
 * CameraSurface is private to this file, and its 0xF0 alpha makes the panel background slightly
 * translucent.
 */
private val CameraSurface = Color(0xF01A1816)

/**
 * The plan with [camera] and [lens] (null: camera only): the lens's shortest focal length, or the
 * plan's own, and the horizontal field of view of that focal length on the camera's sensor side
 * for the plan's orientation.
 */
internal fun CameraPlanState.withGear(camera: CameraProfile, lens: LensProfile?): CameraPlanState {
    // The lens's shortest focal length wins over the plan's. For example, a lens with a 24 mm
    // minimum sets focalLengthMm to 24 even if the plan had 50. With no lens, or a lens without a
    // minimum, the plan's focal length stays.
    val focal = lens?.minimumFocalLengthMm ?: focalLengthMm
    // Landscape uses the sensor width and any other orientation uses the height. For a 36×24 mm
    // sensor, landscape therefore measures against 36 mm and portrait against 24 mm, which gives
    // portrait a narrower horizontal field.
    val sensor = if (orientation == ImageOrientation.LANDSCAPE) camera.sensorWidthMm else camera.sensorHeightMm
    // lensId is overwritten even when it is null, so choosing a camera without a lens drops any
    // lens chosen earlier.
    return copy(cameraId = camera.id, lensId = lens?.id, focalLengthMm = focal, fovDegrees = horizontalFieldOfViewDegrees(sensor, focal))
}

/**
 * Saves the plan into its project, else the current one, else a new project, and makes that
 * project the current one. Unset parts of the plan keep the project's values.
 */
internal fun saveCameraPlan(store: PhotoProjectStore, plan: CameraPlanState, spotName: String?): PhotoProject {
    // The project is looked up in order: first the plan's own project if the store still has it,
    // then the current project, then a fresh one named after the spot. The fresh name falls back
    // to "Fotospot" when no spot name is known.
    val base = plan.projectId?.let(store::project)
        ?: store.currentProject()
        ?: PhotoProject(name = "Kameraplanung · ${spotName ?: "Fotospot"}")
    // Nullable plan fields fall back to the project's values. Orientation, azimuth, tilt and
    // accessoryIds are taken from the plan as they are, so an empty accessory selection replaces
    // the project's accessories. spotIds gains the plan's spot only once because of distinct(),
    // and an existing primarySpotId is kept, with the plan's spot filling only an empty one.
    val project = base.copy(
        spotIds = if (plan.spotId != null) (base.spotIds + plan.spotId).distinct() else base.spotIds,
        primarySpotId = base.primarySpotId ?: plan.spotId,
        cameraId = plan.cameraId ?: base.cameraId,
        lensId = plan.lensId ?: base.lensId,
        plannedFocalLengthMm = plan.focalLengthMm ?: base.plannedFocalLengthMm,
        orientation = plan.orientation,
        cameraLatitude = plan.latitude ?: base.cameraLatitude,
        cameraLongitude = plan.longitude ?: base.cameraLongitude,
        cameraAzimuthDegrees = plan.azimuthDegrees,
        cameraTiltDegrees = plan.tiltDegrees,
        accessoryIds = plan.accessoryIds,
    )
    // The project is written before it becomes current, so the current id refers to the project
    // just stored.
    store.saveProject(project)
    store.setCurrentProjectId(project.id)
    return project
}

/**
 * Camera planning over the map (Kamera): the camera spot, picked from the saved spots or a
 * searched place; camera, lens and field of view; the azimuth typed in degrees, set to north or
 * aligned on the map by dragging in the sector; the accessories of the tour; the hand-over to the
 * field-of-view, depth-of-field and filter tools; and saving into the project.
 */
@Composable
internal fun CameraPlanningScreen(
    plan: CameraPlanState,
    onPlanChange: (CameraPlanState) -> Unit,
    spots: List<PhotoSpot>,
    projectStore: PhotoProjectStore,
    geocoderEndpoint: String,
    onOpenFov: (CameraPlanState) -> Unit,
    onOpenDof: (CameraPlanState) -> Unit,
    onOpenFilter: () -> Unit,
    onOpenGear: () -> Unit,
    onSaved: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var spotDialog by remember { mutableStateOf(false) }
    var accessoryDialog by remember { mutableStateOf(false) }
    // Remembered once and refreshed only when map alignment starts, so Cancel can restore the
    // direction from before the drag.
    var azimuthBeforeAdjusting by remember { mutableStateOf(plan.azimuthDegrees) }
    // Keyed on plan.azimuthDegrees, so any outside change, such as North or a map drag, resets the
    // field to the rounded value; 123.6 becomes "124".
    var azimuthText by remember(plan.azimuthDegrees) { mutableStateOf(Math.round(plan.azimuthDegrees).toString()) }
    // Holds the name of a searched place, because such a place has no spot id to look up. Picking
    // a saved spot clears it.
    var placeName by remember { mutableStateOf<String?>(null) }
    // A saved spot matching plan.spotId wins over the searched place name. When both are null,
    // spotName is null and the button shows coordinates instead.
    val spotName = spots.firstOrNull { it.id == plan.spotId }?.name ?: placeName
    // Keyed on the camera and lens ids, so the store is queried again on IO only when one of them
    // changes. Until the first lookup finishes, both values are null and the summary reads "Keine
    // Kamera".
    val gear = produceState<Pair<CameraProfile?, LensProfile?>>(null to null, plan.cameraId, plan.lensId) {
        value = withContext(Dispatchers.IO) { projectStore.camera(plan.cameraId) to projectStore.lens(plan.lensId) }
    }.value

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(CameraSurface, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // While the direction is being aligned on the map, only the badge, the current azimuth and
        // Cancel/Apply are shown. The return@Column skips the rest of the panel.
        if (plan.adjustingDirection) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(modifier = Modifier.background(CameraCopperLight.copy(alpha = 0.35f), RoundedCornerShape(6.dp))) {
                    CameraPlanningLambdas.adjustingBadge()
                }
                // The azimuth is shown rounded to whole degrees; 123.5 shows as 124°.
                Text("${Math.round(plan.azimuthDegrees)}°", color = CameraText, fontSize = 14.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Cancel restores azimuthBeforeAdjusting, undoing any drag made on the map, and
                // leaves adjusting mode.
                TextButton(
                    onClick = { onPlanChange(plan.copy(azimuthDegrees = azimuthBeforeAdjusting, adjustingDirection = false)) },
                    content = CameraPlanningLambdas.cancelLabel
                )
                // Apply keeps whatever azimuth the map drag left in the plan and only leaves
                // adjusting mode.
                Button(
                    onClick = { onPlanChange(plan.copy(adjustingDirection = false)) },
                    colors = ButtonDefaults.buttonColors(containerColor = CameraCopperLight),
                    content = CameraPlanningLambdas.applyLabel
                )
            }
            return@Column
        }
        // The content is capped at 380 dp and scrolls beyond that, so the panel never grows past
        // that height.
        Column(
            modifier = Modifier
                .heightIn(max = 380.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            TextButton(onClick = { spotDialog = true }) {
                // Without coordinates, the button invites the user to pick a spot. With
                // coordinates, it shows the spot or place name, or else the position to five
                // decimals. Locale.ROOT keeps the decimal separator a dot, as in 48.13743,
                // 11.57549.
                val position = if (plan.latitude != null && plan.longitude != null) {
                    spotName ?: "%.5f, %.5f".format(java.util.Locale.ROOT, plan.latitude, plan.longitude)
                } else {
                    "Fotospot wählen"
                }
                Text("⚑  $position", color = CameraText, fontSize = 13.sp)
            }
            val (camera, lens) = gear
            // Null entries drop out of listOfNotNull, so with no lens and no field of view the
            // summary shrinks to, for example, "Keine Kamera · 35 mm".
            Text(
                listOfNotNull(
                    camera?.title ?: "Keine Kamera",
                    lens?.title,
                    plan.focalLengthMm?.let { "${it.prettyMm()} mm" },
                    plan.fovDegrees?.let { "Bildwinkel ${Math.round(it)}°" },
                ).joinToString(" · "),
                color = CameraMuted,
                fontSize = 12.sp
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The field-of-view and depth-of-field tools receive the current plan. The
                // accessories button only opens the local dialog.
                TextButton(onClick = { onOpenFov(plan) }, content = CameraPlanningLambdas.fovLabel)
                TextButton(onClick = { accessoryDialog = true }, content = CameraPlanningLambdas.gearLabel)
                TextButton(onClick = { onOpenDof(plan) }, content = CameraPlanningLambdas.dofLabel)
            }
            TextButton(onClick = onOpenFilter) { Text("ND- & CPL-Filter berechnen  →", color = CameraCopperLight, fontSize = 11.sp) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Commas are accepted as decimal separators, and parsed values pass through
                // normalizeAzimuth before reaching the plan. Text that does not parse stays in the
                // field but leaves the plan unchanged.
                OutlinedTextField(
                    value = azimuthText,
                    onValueChange = { text ->
                        azimuthText = text
                        text.replace(',', '.').toDoubleOrNull()?.let { onPlanChange(plan.copy(azimuthDegrees = normalizeAzimuth(it))) }
                    },
                    label = CameraPlanningLambdas.degreesLabel,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.weight(1f)
                )
                // North sets the azimuth to exactly 0.0. Because of the key on azimuthText, the
                // text field then shows "0".
                TextButton(onClick = { onPlanChange(plan.copy(azimuthDegrees = 0.0)) }, content = CameraPlanningLambdas.northLabel)
            }
            // Alignment needs a camera position, so the button is disabled until latitude and
            // longitude are set. The current azimuth is stored before adjusting starts so that
            // Cancel has something to return to.
            TextButton(
                onClick = {
                    azimuthBeforeAdjusting = plan.azimuthDegrees
                    onPlanChange(plan.copy(adjustingDirection = true))
                },
                enabled = plan.latitude != null && plan.longitude != null,
                content = CameraPlanningLambdas.alignOnMapLabel
            )
            Button(
                onClick = {
                    scope.launch {
                        // Saving runs on IO with the plan and spotName as they were when the
                        // button was clicked. The toast and onSaved follow on Main only after the
                        // save returns.
                        withContext(Dispatchers.IO) { saveCameraPlan(projectStore, plan, spotName) }
                        withContext(Dispatchers.Main) {
                            Toast.makeText(context, "Kameraplanung gespeichert", Toast.LENGTH_SHORT).show()
                            onSaved()
                        }
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = CameraCopperLight),
                content = CameraPlanningLambdas.saveLabel
            )
        }
    }

    // The query, results and error are remembered inside this if-block, so they are dropped when
    // the dialog closes and reopening starts empty.
    if (spotDialog) {
        var query by remember { mutableStateOf("") }
        var places by remember { mutableStateOf<List<PlaceResult>>(emptyList()) }
        var searchError by remember { mutableStateOf<String?>(null) }
        // Saved spots are filtered by name, case-insensitively, as the query is typed. A blank
        // query lists all spots.
        val matchingSpots = spots.filter { query.isBlank() || it.name.contains(query.trim(), ignoreCase = true) }
        // The search blocks on the network, so it runs on IO.
        val searchPlaces: () -> Unit = {
            val q = query.trim()
            if (q.isNotEmpty()) {
                // Blank queries start no search. Each search clears the previous error, runs
                // SearchGeocoderPlaces on IO and turns any failure into a connection message with
                // an empty result list.
                scope.launch {
                    searchError = null
                    places = runCatching {
                        withContext(Dispatchers.IO) { SearchGeocoderPlaces(q, geocoderEndpoint)(this) }
                    }.getOrElse {
                        searchError = "Die Ortssuche ist gerade nicht erreichbar. Prüfe deine Internetverbindung."
                        emptyList()
                    }
                    // The "nothing found" message appears only when a search succeeded but
                    // returned no places. A failed search keeps its connection message.
                    if (searchError == null && places.isEmpty()) searchError = "Keine passenden Orte gefunden."
                }
            }
        }
        ListDialog(
            onDismissRequest = { spotDialog = false },
            title = CameraPlanningLambdas.pickSpotTitle,
            buttons = { TextButton(onClick = { spotDialog = false }, content = CameraPlanningLambdas.closeLabel) },
            content = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        placeholder = CameraPlanningLambdas.searchPlaceholder,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { searchPlaces() }),
                        trailingIcon = { TextButton(onClick = searchPlaces) { Text("⌕", color = CameraCopperLight, fontSize = 18.sp) } },
                        modifier = Modifier.fillMaxWidth()
                    )
                    searchError?.let { Text(it, color = CameraMuted, fontSize = 12.sp) }
                    LazyColumn(modifier = Modifier.heightIn(max = 300.dp)) {
                        // Saved spots are listed first and search results after them. Both share
                        // one LazyColumn, so the spot ids and the coordinate-plus-name keys must
                        // not collide.
                        items(matchingSpots, key = { it.id }) { spot ->
                            Text(
                                "⚑  ${spot.name}",
                                color = CameraText,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Choosing a saved spot clears placeName so the spot's own
                                        // name shows, and it passes the spot id as spotFocusToken.
                                        placeName = null
                                        onPlanChange(plan.copy(spotId = spot.id, latitude = spot.latitude, longitude = spot.longitude, spotFocusToken = spot.id))
                                        spotDialog = false
                                    }
                                    .padding(vertical = 8.dp)
                            )
                        }
                        items(places, key = { "${it.latitude},${it.longitude},${it.name}" }) { place ->
                            Text(
                                "⌖  ${place.name}",
                                color = CameraText,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // A searched place has no spot id, so spotId is cleared,
                                        // the name is kept in placeName and the same name is
                                        // passed as spotFocusToken.
                                        placeName = place.name
                                        onPlanChange(plan.copy(spotId = null, latitude = place.latitude, longitude = place.longitude, spotFocusToken = place.name))
                                        spotDialog = false
                                    }
                                    .padding(vertical = 8.dp)
                            )
                        }
                    }
                }
            }
        )
    }

    if (accessoryDialog) {
        // Accessories are loaded on IO each time the dialog opens. The list stays empty until the
        // load finishes.
        val accessories = produceState(emptyList<PhotoAccessory>(), projectStore) {
            value = withContext(Dispatchers.IO) { projectStore.allAccessories() }
        }.value
        ListDialog(
            onDismissRequest = { accessoryDialog = false },
            title = CameraPlanningLambdas.accessoriesTitle,
            buttons = {
                TextButton(
                    onClick = {
                        accessoryDialog = false
                        onOpenGear()
                    },
                    content = CameraPlanningLambdas.openGearLabel
                )
                TextButton(onClick = { accessoryDialog = false }, content = CameraPlanningLambdas.doneLabel)
            },
            content = {
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                    items(accessories, key = { it.id }) { accessory ->
                        val checked = accessory.id in plan.accessoryIds
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // A click toggles the accessory's id in the plan, removing it
                                    // if present and adding it otherwise. The Checkbox has no
                                    // handler of its own, so a click on the row is the only way to
                                    // toggle.
                                    onPlanChange(plan.copy(accessoryIds = if (checked) plan.accessoryIds - accessory.id else plan.accessoryIds + accessory.id))
                                }
                        ) {
                            Checkbox(checked = checked, onCheckedChange = null)
                            // A blank title falls back to the label of the accessory's kind.
                            Text(accessory.title.ifBlank { accessory.kind.label }, color = CameraText)
                        }
                    }
                }
            }
        )
    }
}
