/*
 * Computes depth of field from a camera's sensor size, a focal length, an aperture and a focus
 * distance, and presents it on a Compose screen with equipment choice, three sliders, a blurred
 * photo preview, a distance diagram and result cards. DepthOfFieldScreen seeds camera, lens, focal
 * length, aperture and distance from the passed plan or the store's current project and keeps
 * these inputs as saveable states, mostly text. Equipment clicks write those states through
 * chooseCamera and chooseLens, and the sliders write them back as text through formatDofNumber, so
 * the parsed text is what reaches calculateDepthOfField. DofPhotoScene turns the slider values
 * into blur radii, using a RenderEffect blur from API 31 and blurring decoded bitmaps off the main
 * thread below it.
 */
package de.lanveria.photocompanion

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color as AndroidColor
import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Colours for the depth-of-field cards.
private val DofBackground = Color(0xFF0D0C0B)
private val DofCard = Color(0xFF151311)
private val DofRaised = Color(0xFF201A16)
private val DofCopper = Color(0xFFB8794F)
private val DofCopperLight = Color(0xFFD19A70)
private val DofText = Color(0xFFF2EEE9)
private val DofMuted = Color(0xFFB8B0A9)
private val DofLine = Color(0xFF493629)

/**
 * Returns the near and far limits of acceptable sharpness with near = f²·s/(f² + c·N·(s − f)) and
 * far = f²·s/(f² − c·N·(s − f)), all in metres, where c is the sensor diagonal divided by 1500.
 * Example: 50 mm, f/2.8 and 3 m on a 36 × 24 mm sensor give c ≈ 0.0288 mm, blurTerm ≈ 0.000238,
 * near ≈ 2.74 m and far ≈ 3.32 m. A null far distance means the far limit is unbounded. A null
 * result means the inputs give no usable answer.
 */
fun calculateDepthOfField(
    focalLengthMm: Double,
    aperture: Double,
    focusDistanceMeters: Double,
    sensorWidthMm: Double,
    sensorHeightMm: Double,
): DepthOfFieldResult? {
    // Any non-finite, zero or negative input yields null before any division takes place.
    if (listOf(focalLengthMm, aperture, focusDistanceMeters, sensorWidthMm, sensorHeightMm).any {
            !it.isFinite() || it <= 0.0
        }) return null

    val focalMeters = focalLengthMm / 1_000.0
    // A focus distance at or inside the focal length would make s − f zero or negative, so no
    // result is returned.
    if (focusDistanceMeters <= focalMeters) return null

    val diagonalMm = hypot(sensorWidthMm, sensorHeightMm)
    // The circle of confusion scales with the sensor: a 43.27 mm diagonal gives about 0.0288 mm,
    // and a smaller sensor gives a proportionally smaller value.
    val circleOfConfusionMm = diagonalMm / 1_500.0
    val circleOfConfusionMeters = circleOfConfusionMm / 1_000.0
    val focalSquared = focalMeters * focalMeters
    // blurTerm is the shared c·N·(s − f) that is added for the near limit and subtracted for the
    // far limit. It grows with the f-number and with the focus distance.
    val blurTerm = circleOfConfusionMeters * aperture * (focusDistanceMeters - focalMeters)
    val nearDenominator = focalSquared + blurTerm
    if (nearDenominator <= 0.0) return null

    val nearDistance = focalSquared * focusDistanceMeters / nearDenominator
    val farDenominator = focalSquared - blurTerm
    // Once blurTerm reaches f², sharpness extends without limit behind the focus, so far becomes
    // null instead of a negative or infinite distance. The screen shows that case as Unendlich.
    val farDistance = if (farDenominator <= 0.0) {
        null
    } else {
        focalSquared * focusDistanceMeters / farDenominator
    }

    // The far check also rejects a far limit in front of the focus point, which would put the zone
    // on the wrong side.
    if (!nearDistance.isFinite() || nearDistance <= 0.0) return null
    if (farDistance != null &&
        (!farDistance.isFinite() || farDistance < focusDistanceMeters)
    ) return null

    return DepthOfFieldResult(
        nearMeters = nearDistance,
        farMeters = farDistance,
        focusMeters = focusDistanceMeters,
    )
}

/**
 * Screen state lives in five saveable states plus the expansion flag: camera id, lens id, and the
 * focal, aperture and distance texts. Every other value is recomputed from them on each
 * recomposition. Sliders and equipment choices only write these states. Parsed text then flows
 * into validation, calculateDepthOfField, the preview and the diagram. A tourTarget of
 * "dof-diagram" attaches the extra modifier to the diagram card and scrolls it into view.
 */
@Composable
fun DepthOfFieldScreen(
    store: PhotoProjectStore,
    initialPlan: CameraPlanState?,
    tourTarget: String? = null,
    tourTargetModifier: (String) -> Modifier = { Modifier },
) {
    val diagramBringIntoViewRequester = remember { BringIntoViewRequester() }
    // Keyed on tourTarget, so the scroll runs again each time the target changes. It waits 250 ms
    // before asking the requester, which is attached only while the target is the diagram.
    LaunchedEffect(tourTarget) {
        if (tourTarget == "dof-diagram") {
            delay(250)
            diagramBringIntoViewRequester.bringIntoView()
        }
    }

    // Equipment and the current project are read once per store instance, not on every
    // recomposition.
    val cameras = remember(store) { store.allCameras() }
    val lenses = remember(store) { store.allLenses() }
    val currentProject = remember(store) { store.currentProjectContext()?.project }
    // An explicit plan wins over the current project. With neither, sourceState is null and the
    // defaults below come from the first camera and its first compatible lens.
    val sourceState = initialPlan ?: currentProject?.let { project ->
        CameraPlanState(
            projectId = project.id,
            cameraId = project.cameraId,
            lensId = project.lensId,
            focalLengthMm = project.plannedFocalLengthMm,
            orientation = project.orientation,
        )
    }

    val initialCameraId = sourceState?.cameraId ?: cameras.firstOrNull()?.id
    // A lens with an empty compatibility list fits any camera, and with no camera id at all every
    // lens is offered.
    val compatibleLenses = lenses.filter { lens ->
        lens.compatibleCameraIds.isEmpty() || initialCameraId == null ||
            initialCameraId in lens.compatibleCameraIds
    }
    val initialLens = compatibleLenses.firstOrNull { it.id == sourceState?.lensId }
        ?: compatibleLenses.firstOrNull()
    // The planned focal length is kept only if it fits the chosen lens: 85 mm on a 24–70 mm lens
    // falls back to 24 mm. With no lens the default is 50 mm.
    val defaultFocalLength = sourceState?.focalLengthMm
        ?.takeIf { value ->
            initialLens != null &&
                (value in initialLens.minimumFocalLengthMm..initialLens.maximumFocalLengthMm)
        } ?: initialLens?.minimumFocalLengthMm ?: 50.0
    // The lens's maximum aperture becomes the starting f-number, or f/5.6 when it is missing, not
    // finite or not positive.
    val defaultAperture = initialLens?.maximumAperture
        ?.takeIf { it.isFinite() && it > 0.0 } ?: 5.6

    // The rememberSaveable keys make each state restart from its default when the project or the
    // relevant plan value changes. User edits survive recomposition and configuration changes as
    // long as the keys stay the same.
    val selectedCameraId = rememberSaveable(sourceState?.projectId, sourceState?.cameraId) {
        mutableStateOf(initialCameraId)
    }
    val selectedLensId = rememberSaveable(sourceState?.projectId, sourceState?.lensId, initialCameraId) {
        mutableStateOf(initialLens?.id)
    }
    val focalLengthText = rememberSaveable(
        sourceState?.projectId,
        sourceState?.focalLengthMm,
        initialLens?.id,
    ) { mutableStateOf(formatDofNumber(defaultFocalLength)) }
    val apertureText = rememberSaveable(sourceState?.projectId, initialLens?.id) {
        mutableStateOf(formatDofNumber(defaultAperture))
    }
    // The focus distance has no plan value, so it restarts at 3 m only when projectId changes.
    val distanceText = rememberSaveable(sourceState?.projectId) { mutableStateOf("3") }
    var equipmentExpanded by rememberSaveable { mutableStateOf(false) }

    val selectedCamera = cameras.firstOrNull { it.id == selectedCameraId.value }
    // Recomputed from the live camera choice, so switching camera changes the lens list at once.
    // selectedLens is null if the stored lens id is not in this list.
    val cameraFilteredLenses = lenses.filter { lens ->
        lens.compatibleCameraIds.isEmpty() ||
            selectedCameraId.value == null ||
            selectedCameraId.value in lens.compatibleCameraIds
    }
    val selectedLens = cameraFilteredLenses
        .firstOrNull { it.id == selectedLensId.value }

    // Text inputs accept a decimal comma and must be finite and positive.
    val focalLengthMm = focalLengthText.value.replace(',', '.').toDoubleOrNull()
        ?.takeIf { it.isFinite() && it > 0.0 }
    // Each parsed value is null for empty or malformed text, and the problem check below turns
    // that into a message instead of a crash.
    val selectedAperture = apertureText.value.replace(',', '.').toDoubleOrNull()
        ?.takeIf { it.isFinite() && it > 0.0 }
    val focusMeters = distanceText.value.replace(',', '.').toDoubleOrNull()
        ?.takeIf { it.isFinite() && it > 0.0 }
    // Both flags are false whenever the lens or the value is missing, so those cases fall through
    // to the null checks in problem instead.
    val focalOutOfLens = focalLengthMm != null && selectedLens != null &&
        focalLengthMm !in selectedLens.minimumFocalLengthMm..selectedLens.maximumFocalLengthMm
    // Smaller f-numbers mean wider openings, so a value below the lens's maximum aperture is too
    // open. The 0.000001 margin ignores tiny floating-point differences left by the text round
    // trip.
    val apertureTooOpen = selectedAperture != null && selectedLens != null &&
        selectedLens.maximumAperture > 0.0 &&
        selectedAperture + 0.000001 < selectedLens.maximumAperture
    // Branches are checked in order and only the first failure is reported, so a missing camera
    // hides every later problem. The last check mirrors the guard in calculateDepthOfField: at 50
    // mm the focus must exceed 0.05 m.
    val problem = when {
        selectedCamera == null -> "Wähle eine Kamera mit Sensorformat aus deiner Ausrüstung."
        selectedCamera.sensorWidthMm <= 0.0 || selectedCamera.sensorHeightMm <= 0.0 ->
            "Für diese Kamera fehlen gültige Sensorabmessungen."
        focalLengthMm == null -> "Wähle ein Objektiv mit gültigem Brennweitenbereich."
        focalOutOfLens -> "Die Brennweite liegt außerhalb des gewählten Objektivs."
        selectedAperture == null -> "Für dieses Objektiv ist keine gültige Blende verfügbar."
        apertureTooOpen -> "Diese Blende liegt weiter offen als das Objektiv erlaubt."
        focusMeters == null -> "Passe die Fokusentfernung an."
        focusMeters <= focalLengthMm / 1_000.0 ->
            "Die Fokusentfernung muss größer als die Brennweite sein."
        else -> null
    }
    // These null checks repeat what problem already guarantees, so that smart casts yield non-null
    // arguments. result can still be null when calculateDepthOfField rejects the numbers.
    val result = if (
        problem == null &&
        selectedCamera != null &&
        focalLengthMm != null &&
        selectedAperture != null &&
        focusMeters != null
    ) {
        calculateDepthOfField(
            focalLengthMm = focalLengthMm,
            aperture = selectedAperture,
            focusDistanceMeters = focusMeters,
            sensorWidthMm = selectedCamera.sensorWidthMm,
            sensorHeightMm = selectedCamera.sensorHeightMm,
        )
    } else null

    // Without a lens, the focal slider spans 18–200 mm.
    val focalBounds = selectedLens?.let {
        it.minimumFocalLengthMm..it.maximumFocalLengthMm
    } ?: 18.0..200.0
    // Slider values fall back to defaults and are clamped into range, so the sliders and the
    // preview keep working while the typed text is invalid. Only result and problem reflect
    // invalid text.
    val sliderFocalLength = (focalLengthMm ?: defaultFocalLength)
        .coerceIn(focalBounds.start, focalBounds.endInclusive)
    // The lens maximum aperture defaults to f/1.8, and the slider's lowest stop is never below
    // f/0.7.
    val lensMaximumAperture = selectedLens?.maximumAperture?.takeIf { it > 0.0 } ?: 1.8
    val sliderMinimumAperture = lensMaximumAperture.coerceAtLeast(0.7)
    val standardApertures = listOf(
        1.0,
        1.1,
        1.2,
        1.4,
        1.6,
        1.8,
        2.0,
        2.2,
        2.5,
        2.8,
        3.2,
        3.5,
        4.0,
        4.5,
        5.0,
        5.6,
        6.3,
        7.1,
        8.0,
        9.0,
        10.0,
        11.0,
        13.0,
        14.0,
        16.0,
        18.0,
        20.0,
        22.0,
    )
    // Keeps the standard stops at or above the lens limit, with a 0.01 tolerance. The limit itself
    // is prepended when it is not already a stop. A f/1.8 lens yields 1.8, 2.0, … 22, and a f/3.3
    // lens yields 3.3, 3.5, 4.0, … 22.
    val apertureValues = standardApertures.filter { it >= sliderMinimumAperture - 0.01 }
        .let { values ->
            if (values.isNotEmpty() && values.first() <= sliderMinimumAperture + 0.01) values
            else listOf(sliderMinimumAperture) + values
        }
    // Snap the aperture to the nearest slider stop.
    val sliderAperture = apertureValues
        .minByOrNull { abs(it - (selectedAperture ?: defaultAperture)) } ?: sliderMinimumAperture
    // The aperture slider works on list indices, not f-numbers, so the stops are evenly spaced
    // along the track. sliderAperture is always taken from the list, so indexOf finds it.
    val apertureIndex = apertureValues.indexOf(sliderAperture).coerceAtLeast(0)
    // The closest selectable focus is twice the focal length, but at least 0.25 m. For example, it
    // is 0.4 m at 200 mm.
    val distanceMinimum = max(0.25, (focalLengthMm ?: defaultFocalLength) / 1_000.0 * 2.0)
    val distanceMaximum = 100.0
    val sliderDistance = (focusMeters ?: 3.0).coerceIn(distanceMinimum, distanceMaximum)
    val fullFrameDiagonal = 43.27
    // currentDiagonal falls back to 43.27 mm when no camera is selected or its sensor size gives
    // no positive diagonal.
    val currentDiagonal = selectedCamera?.let {
        hypot(it.sensorWidthMm, it.sensorHeightMm).takeIf { diagonal -> diagonal > 0.0 }
    } ?: fullFrameDiagonal
    val referenceDiagonal = cameras.firstOrNull { it.id == initialCameraId }?.let {
        hypot(it.sensorWidthMm, it.sensorHeightMm).takeIf { diagonal -> diagonal > 0.0 }
    } ?: currentDiagonal
    // This is the ratio of the current equivalent focal length to the starting one. With the
    // starting camera it reduces to slider focal ÷ default focal, e.g. 50 ÷ 24 ≈ 2.08. visualZoom
    // clamps it to 0.78–1.9, so that example shows 1.9×.
    val equivalentFocalRatio = sliderFocalLength * fullFrameDiagonal /
        currentDiagonal /
        (defaultFocalLength * fullFrameDiagonal / referenceDiagonal).coerceAtLeast(0.1)
    val visualZoom = equivalentFocalRatio.coerceIn(0.78, 1.9).toFloat()
    // Distance rules are checked before aperture rules, so at 2 m the close-up tip appears
    // whatever the aperture.
    val tip = when {
        sliderDistance < 2.7 -> "Nah am Motiv wird der Schärfebereich besonders klein."
        sliderDistance > 8.5 -> "Wenn du weiter entfernte Motive fokussierst, wandert die Schärfezone nach hinten."
        sliderAperture <= 2.8 -> "Mit offener Blende kannst du dein Motiv vom Hintergrund freistellen."
        sliderAperture >= 8.0 -> "Wenn du die Blende schließt, bleibt ein größerer Bereich ausreichend scharf."
        else -> "Probiere Blende und Fokusentfernung aus und beobachte, wie sich die Schärfezone verändert."
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DofBackground)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Schärfentiefe (DOF)",
                color = DofText,
                fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Selections go through chooseCamera and chooseLens, so the lens, focal length and
        // aperture texts are made to match the new equipment in the same click.
        EquipmentDisclosure(
            camera = selectedCamera,
            lens = selectedLens,
            cameras = cameras,
            compatibleLenses = cameraFilteredLenses,
            expanded = equipmentExpanded,
            onExpanded = { equipmentExpanded = !equipmentExpanded },
            onCamera = { camera ->
                chooseCamera(
                    allLenses = lenses,
                    selectedLensId = selectedLensId,
                    focalLengthText = focalLengthText,
                    apertureText = apertureText,
                    selectedCameraId = selectedCameraId,
                    camera = camera,
                )
            },
            onLens = { lens ->
                chooseLens(
                    preset = sourceState,
                    selectedLensId = selectedLensId,
                    focalLengthText = focalLengthText,
                    apertureText = apertureText,
                    lens = lens,
                )
            },
        )
        // The preview uses the clamped slider values, not the parsed text, so it still renders
        // while the inputs are invalid.
        DofPhotoScene(
            modifier = Modifier
                .fillMaxWidth()
                .height(258.dp),
            zoom = visualZoom,
            aperture = sliderAperture,
            focalLengthMm = sliderFocalLength,
            focusMeters = sliderDistance,
            cameraAvailable = selectedCamera != null,
            caption = "Fokus auf Person · Baum im Hintergrund",
        )

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // The slider position is a list index. onValueChange rounds it and writes the chosen
            // stop back as text: on the f/1.8 list, 2.6 rounds to index 3, which is f/2.5.
            DofSliderRow(
                label = "Blende",
                value = "f/${formatDofNumber(sliderAperture)}",
                sliderValue = apertureIndex.toFloat(),
                valueRange = 0f..(apertureValues.lastIndex.toFloat()),
                onValueChange = { index ->
                    val selected = apertureValues[index.roundToInt()
                        .coerceIn(0, apertureValues.lastIndex)]
                    apertureText.value = formatDofNumber(selected)
                },
            )
            // A continuous slider whose value is written as text with up to two decimals, so
            // 35.456 becomes "35,46".
            DofSliderRow(
                label = "Brennweite",
                value = "${formatDofNumber(sliderFocalLength)} mm",
                sliderValue = sliderFocalLength.toFloat(),
                valueRange = focalBounds.start.toFloat()..focalBounds.endInclusive.toFloat(),
                onValueChange = { focalLengthText.value = formatDofNumber(it.toDouble()) },
            )
            // The slider runs from 0 to 1 on a logarithmic scale, which gives close distances more
            // of the track. With 0.25–100 m, 3 m sits at about 0.41.
            DofSliderRow(
                label = "Fokusentfernung",
                value = formatDofDistance(sliderDistance),
                sliderValue = distanceToSlider(
                    distance = sliderDistance,
                    minimum = distanceMinimum,
                    maximum = distanceMaximum,
                ),
                valueRange = 0f..1f,
                onValueChange = {
                    distanceText.value = formatDofNumber(
                        sliderToDistance(it, distanceMinimum, distanceMaximum),
                    )
                },
            )
        }

        // The bring-into-view requester and the tour modifier are attached only while the tour
        // points at the diagram.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (tourTarget == "dof-diagram") {
                        Modifier
                            .bringIntoViewRequester(diagramBringIntoViewRequester)
                            .then(tourTargetModifier("dof-diagram"))
                    } else {
                        Modifier
                    },
                )
                .border(1.dp, DofLine, RoundedCornerShape(16.dp)),
            shape = RoundedCornerShape(16.dp),
            color = DofCard,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // The diagram gets the raw parsed focus distance, which may be null, and then
                // falls back to 3 m for its scale.
                DepthOfFieldDiagram(
                    result = result,
                    focusDistanceMeters = focusMeters,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text("Kamera", color = DofMuted, fontSize = 11.sp)
                    Text("Fokuspunkt", color = DofCopperLight, fontSize = 11.sp)
                    Text("Entfernung", color = DofMuted, fontSize = 11.sp)
                }
            }
        }

        // The far limit and the total span each show Unendlich when null.
        if (result != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                DofStat("Schärfe von", formatDofDistance(result.nearMeters), Modifier.weight(1f))
                DofStat(
                    "Schärfe bis",
                    result.farMeters?.let { formatDofDistance(it) } ?: "Unendlich",
                    Modifier.weight(1f),
                )
                DofStat(
                    "Schärfebereich",
                    result.totalMeters?.let { formatDofDistance(it) } ?: "Unendlich",
                    Modifier.weight(1f),
                )
            }
        } else {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = DofRaised,
            ) {
                // Falls back to a generic prompt when problem is null but calculateDepthOfField
                // still returned null.
                Text(
                    problem ?: "Wähle eine Kamera und ein Objektiv, um die Schärfentiefe zu berechnen.",
                    modifier = Modifier.padding(14.dp),
                    color = DofMuted,
                    fontSize = 13.sp,
                )
            }
        }

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, DofLine, RoundedCornerShape(14.dp)),
            shape = RoundedCornerShape(14.dp),
            color = DofCard,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    "Fototipp",
                    color = DofCopperLight,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(tip, color = DofMuted, fontSize = 13.sp)
            }
        }
    }
}

/**
 * A collapsible card whose header row shows the current camera and lens titles and toggles
 * expanded on click. The two selectors appear only while it is expanded. The lens list passed in
 * is already filtered for the selected camera.
 */
@Composable
private fun EquipmentDisclosure(
    camera: CameraProfile?,
    lens: LensProfile?,
    cameras: List<CameraProfile>,
    compatibleLenses: List<LensProfile>,
    expanded: Boolean,
    onExpanded: () -> Unit,
    onCamera: (CameraProfile) -> Unit,
    onLens: (LensProfile) -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, DofLine, RoundedCornerShape(13.dp)),
        shape = RoundedCornerShape(13.dp),
        color = DofCard
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(12.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().clickable(onClick = onExpanded)
            ) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text("Equipment", fontWeight = FontWeight.SemiBold)
                    // A missing camera or lens leaves an empty title on that side of the dot.
                    Text(
                        "${camera?.title.orEmpty()} · ${lens?.title.orEmpty()}",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFFB7B9B7)
                    )
                }
                Icon(
                    imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    contentDescription = if (expanded) "Collapse equipment selection" else "Expand equipment selection"
                )
            }
            if (expanded) {
                CameraSelector(
                    cameras = cameras,
                    selectedCameraId = camera?.id,
                    label = "Camera",
                    onSelected = onCamera
                )
                LensSelector(
                    lenses = compatibleLenses,
                    selectedLensId = lens?.id,
                    label = "Lens",
                    onSelected = onLens
                )
            }
        }
    }
}

/** Camera list of the equipment card: title, format and sensor size; the selected row is framed. */
@Composable
internal fun CameraSelector(
    cameras: List<CameraProfile>,
    selectedCameraId: String?,
    label: String,
    onSelected: (CameraProfile) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = DofMuted, fontSize = 12.sp)
        cameras.forEach { camera ->
            DofChoiceRow(
                title = camera.title,
                detail = "${camera.format} · ${camera.sensorWidthMm.prettyMm()} × ${camera.sensorHeightMm.prettyMm()} mm",
                selected = camera.id == selectedCameraId,
                onClick = { onSelected(camera) }
            )
        }
    }
}

/** Lens list of the equipment card: title, focal range and maximum aperture. */
@Composable
internal fun LensSelector(
    lenses: List<LensProfile>,
    selectedLensId: String?,
    label: String,
    onSelected: (LensProfile) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = DofMuted, fontSize = 12.sp)
        lenses.forEach { lens ->
            DofChoiceRow(
                title = lens.title,
                detail = "${lens.focalRangeLabel} · f/${formatDofNumber(lens.maximumAperture)}",
                selected = lens.id == selectedLensId,
                onClick = { onSelected(lens) }
            )
        }
    }
}

/**
 * A selected row gets the raised background, a copper border and a lighter title, and the whole
 * row is clickable.
 */
@Composable
internal fun DofChoiceRow(title: String, detail: String, selected: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) DofRaised else DofCard)
            .border(1.dp, if (selected) DofCopper else DofLine, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(title, color = if (selected) DofCopperLight else DofText, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Text(detail, color = DofMuted, fontSize = 12.sp)
    }
}

/**
 * Switches camera and repairs the inputs that depend on it. If the current lens does not fit, the
 * first compatible lens is chosen, with focal length and aperture reset to its minimum focal
 * length and maximum aperture. A compatible lens is kept, and only an out-of-range focal length is
 * reset. The camera id is written last.
 */
private fun chooseCamera(
    allLenses: List<LensProfile>,
    selectedLensId: MutableState<String?>,
    focalLengthText: MutableState<String>,
    apertureText: MutableState<String>,
    selectedCameraId: MutableState<String?>,
    camera: CameraProfile
) {
    val compatible = allLenses.filter {
        it.compatibleCameraIds.isEmpty() || it.compatibleCameraIds.contains(camera.id)
    }
    val current = compatible.firstOrNull { it.id == selectedLensId.value }
    if (current == null) {
        // The selected lens does not fit this camera: fall back to the first compatible one
        val lens = compatible.firstOrNull()
        selectedLensId.value = lens?.id
        // With no compatible lens the focal text becomes empty, which shows the lens-range problem
        // message and leaves no result.
        focalLengthText.value = lens?.let { formatDofNumber(it.minimumFocalLengthMm) }.orEmpty()
        // The aperture falls back to "5.6" when there is no lens or its maximum aperture is not
        // positive.
        apertureText.value =
            if (lens == null) {
                "5.6"
            } else {
                lens.maximumAperture.takeIf { it > 0.0 }?.let(::formatDofNumber) ?: "5.6"
            }
    } else {
        // Keep the lens, but reset the focal length if it lies outside the lens range
        val focal = focalLengthText.value.replace(',', '.').toDoubleOrNull()
        // Unparseable text counts as out of range, so a cleared field is refilled with the lens
        // minimum.
        if (focal == null || focal !in current.minimumFocalLengthMm..current.maximumFocalLengthMm) {
            focalLengthText.value = formatDofNumber(current.minimumFocalLengthMm)
        }
    }
    selectedCameraId.value = camera.id
}

/**
 * Selects the lens and resets the focal text to the planned focal length if it fits this lens,
 * otherwise to the lens minimum. It also resets the aperture text to the lens's maximum aperture,
 * or to f/5.6 when that is not positive.
 */
private fun chooseLens(
    preset: CameraPlanState?,
    selectedLensId: MutableState<String?>,
    focalLengthText: MutableState<String>,
    apertureText: MutableState<String>,
    lens: LensProfile
) {
    selectedLensId.value = lens.id
    val focal = preset
        ?.focalLengthMm
        ?.takeIf { it in lens.minimumFocalLengthMm..lens.maximumFocalLengthMm }
        ?: lens.minimumFocalLengthMm
    focalLengthText.value = formatDofNumber(focal)
    apertureText.value =
        lens.maximumAperture
            .takeIf { it > 0.0 }
            ?.let(::formatDofNumber)
            ?: "5.6"
}

// — Photo scene —
@Composable
private fun DofPhotoScene(
    modifier: Modifier,
    zoom: Float,
    aperture: Double,
    focalLengthMm: Double,
    focusMeters: Double,
    cameraAvailable: Boolean,
    caption: String,
) {
    // Blur radii for the background (12 m away) and the subject (3 m away).
    val backgroundRadius = sceneBlurRadius(12.0, focusMeters, aperture, focalLengthMm)
    // Both radii are multiplied by the screen density later to get pixels. The subject radius is
    // zero only when focus is exactly 3 m or the f-number is 22 or higher.
    val subjectRadius = sceneBlurRadius(3.0, focusMeters, aperture, focalLengthMm)
    val context = LocalContext.current
    val density = LocalDensity.current.density
    // RenderEffect needs API 31. Below 31 the decoded bitmaps are blurred in software instead.
    val softwareBlur = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
    // Bitmaps are decoded only on the software path and only once per context. On API 31 and newer
    // both are null, which selects the painter branches below.
    val backgroundBitmap = remember(context) {
        if (softwareBlur) decodeDofScene(context, R.drawable.dof_scene_background) else null
    }
    val subjectBitmap = remember(context) {
        if (softwareBlur) decodeDofScene(context, R.drawable.dof_scene_subject) else null
    }
    // The blurred results are state, filled in asynchronously so the UI never waits on them.
    var blurredBackground by remember { mutableStateOf<ImageBitmap?>(null) }
    var blurredSubject by remember { mutableStateOf<ImageBitmap?>(null) }
    // Radii are rounded before they key the effect, so slider moves that keep the same whole
    // radius do not restart the blur.
    val requestedBackgroundBlur = backgroundRadius.roundToInt()
    val requestedSubjectBlur = subjectRadius.roundToInt()

    // Render the background and subject blur off the main thread and publish both at once,
    // whenever the bitmaps, the rounded radii or the density change.
    LaunchedEffect(backgroundBitmap, subjectBitmap, requestedBackgroundBlur, requestedSubjectBlur, density) {
        // On API 31 and newer, or when decoding failed, the effect ends here and the blurred
        // states stay null.
        val bg = backgroundBitmap ?: return@LaunchedEffect
        val subj = subjectBitmap ?: return@LaunchedEffect
        // Scale the blur radius with the screen density.
        val backgroundBlur = (requestedBackgroundBlur * density * 0.75f).roundToInt()
        val subjectBlur = (requestedSubjectBlur * density * 0.75f).roundToInt()
        // A key change cancels this coroutine and starts a new one, so only the latest radii are
        // published. Until the first result arrives, the unblurred bitmap is displayed.
        val (nextBackground, nextSubject) = withContext(Dispatchers.Default) {
            BlurDofBackgroundAndSubject(bg, backgroundBlur, subj, subjectBlur).invoke(this)
        }
        blurredBackground = nextBackground
        blurredSubject = nextSubject
    }

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(DofRaised),
    ) {
        // Background (tree).
        if (backgroundBitmap != null) {
            // Shows the software-blurred bitmap when it is ready, otherwise the sharp decoded one.
            // The zoom scales around the layer centre, and the Box clip crops the overflow.
            Image(
                bitmap = blurredBackground ?: backgroundBitmap.asImageBitmap(),
                contentDescription = "Fotografische Szene mit einem Baum im Hintergrund",
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = zoom
                        scaleY = zoom
                    },
                contentScale = ContentScale.FillBounds,
            )
        } else {
            Image(
                painter = painterResource(R.drawable.dof_scene_background),
                contentDescription = "Fotografische Szene mit einem Baum im Hintergrund",
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = zoom
                        scaleY = zoom
                        // Radii at or below 0.4 skip the render effect, so an in-focus layer is
                        // drawn without a blur pass. Otherwise the radius is converted to pixels
                        // with the density.
                        if (backgroundRadius > 0.4f) {
                            val blurPx = backgroundRadius * density
                            renderEffect = BlurEffect(blurPx, blurPx, TileMode.Clamp)
                        } else {
                            renderEffect = null
                        }
                    },
                contentScale = ContentScale.FillBounds,
            )
        }

        // Subject in the foreground.
        if (subjectBitmap != null) {
            Image(
                bitmap = blurredSubject ?: subjectBitmap.asImageBitmap(),
                contentDescription = "Motiv im Vordergrund",
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = zoom
                        scaleY = zoom
                    },
                contentScale = ContentScale.FillBounds,
            )
        } else {
            Image(
                painter = painterResource(R.drawable.dof_scene_subject),
                contentDescription = "Motiv im Vordergrund",
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = zoom
                        scaleY = zoom
                        // Same threshold and pixel conversion as the background layer, using the
                        // subject radius.
                        if (subjectRadius > 0.4f) {
                            val blurPx = subjectRadius * density
                            renderEffect = BlurEffect(blurPx, blurPx, TileMode.Clamp)
                        } else {
                            renderEffect = null
                        }
                    },
                contentScale = ContentScale.FillBounds,
            )
        }

        // Scrim + caption. Without an available camera a generic hint is shown.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .height(64.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.72f)),
                    ),
                ),
        )
        // Without a camera, the fixed caption is replaced by a prompt to choose one.
        Text(
            text = if (cameraAvailable) caption else "Wähle deine Kamera und beobachte die Schärfeveränderung.",
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .padding(horizontal = 13.dp, vertical = 11.dp),
            color = DofText,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Decodes a scene drawable at half width and height (inSampleSize 2), which also cuts the work of
 * the software blur. Any exception becomes null, which sends that layer to the painter branch.
 */
private fun decodeDofScene(context: Context, resId: Int): Bitmap? = runCatching {
    val opts = BitmapFactory.Options().apply { inSampleSize = 2 }
    BitmapFactory.decodeResource(context.resources, resId, opts)
}.getOrNull()

/** Lightweight separable box blur: a horizontal pass followed by a vertical pass. */
internal fun blurDofBitmap(src: Bitmap, radius: Int): Bitmap {
    // A radius of 0 or less returns the source bitmap itself, not a copy.
    if (radius <= 0) return src
    val w = src.width
    val h = src.height
    // Three full-size ARGB buffers hold the source pixels, the horizontal result and the final
    // output.
    val pixels = IntArray(w * h)
    val tmp = IntArray(w * h)
    val dst = IntArray(w * h)
    src.getPixels(pixels, 0, w, 0, 0, w, h)
    // Each output channel is the integer mean of div samples, so radius 2 averages 5 pixels per
    // pass.
    val div = radius * 2 + 1

    for (y in 0 until h) {
        var ra = 0; var rr = 0; var rg = 0; var rb = 0
        // Primes the window for x = 0. Indices beyond the edge clamp to the border pixel, so edges
        // repeat instead of fading to transparent.
        for (i in -radius..radius) {
            val px = pixels[y * w + i.coerceIn(0, w - 1)]
            ra += AndroidColor.alpha(px); rr += AndroidColor.red(px)
            rg += AndroidColor.green(px); rb += AndroidColor.blue(px)
        }
        // A sliding window: after writing x, the pixel leaving on the left (x − radius) is
        // subtracted and the one entering on the right (x + radius + 1) is added. Each row
        // therefore costs work proportional to its width, whatever the radius.
        for (x in 0 until w) {
            tmp[y * w + x] = AndroidColor.argb(ra / div, rr / div, rg / div, rb / div)
            val left = pixels[y * w + (x - radius).coerceIn(0, w - 1)]
            val right = pixels[y * w + (x + radius + 1).coerceIn(0, w - 1)]
            ra += AndroidColor.alpha(right) - AndroidColor.alpha(left)
            rr += AndroidColor.red(right) - AndroidColor.red(left)
            rg += AndroidColor.green(right) - AndroidColor.green(left)
            rb += AndroidColor.blue(right) - AndroidColor.blue(left)
        }
    }
    // The vertical pass reads tmp column by column with the same clamped sliding window. Together
    // the two passes give a (2r+1) × (2r+1) box average.
    for (x in 0 until w) {
        var ra = 0; var rr = 0; var rg = 0; var rb = 0
        for (i in -radius..radius) {
            val px = tmp[i.coerceIn(0, h - 1) * w + x]
            ra += AndroidColor.alpha(px); rr += AndroidColor.red(px)
            rg += AndroidColor.green(px); rb += AndroidColor.blue(px)
        }
        for (y in 0 until h) {
            dst[y * w + x] = AndroidColor.argb(ra / div, rr / div, rg / div, rb / div)
            val up = tmp[(y - radius).coerceIn(0, h - 1) * w + x]
            val down = tmp[(y + radius + 1).coerceIn(0, h - 1) * w + x]
            ra += AndroidColor.alpha(down) - AndroidColor.alpha(up)
            rr += AndroidColor.red(down) - AndroidColor.red(up)
            rg += AndroidColor.green(down) - AndroidColor.green(up)
            rb += AndroidColor.blue(down) - AndroidColor.blue(up)
        }
    }
    // Returns a new ARGB_8888 bitmap and leaves the source untouched.
    return Bitmap.createBitmap(dst, w, h, Bitmap.Config.ARGB_8888)
}

/**
 * A heuristic blur radius for a scene layer at subjectM metres. rel is the relative distance from
 * the focus, ape is (22/N − 1) clamped to 0–12 and divided by 11, and focal scales longer lenses
 * up. Example: a layer at 12 m with focus at 3 m, f/2.8 and 50 mm gives 0.75 × 0.623 × 0.588 × 10
 * ≈ 2.75. The result is clamped to 0–12.
 */
private fun sceneBlurRadius(
    subjectM: Double,
    focusM: Double,
    aperture: Double,
    focalMm: Double,
): Float {
    // Dividing by the larger of the two distances keeps rel within 0–1, e.g. 9/12 = 0.75. The 0.1
    // floor rules out division by zero.
    val rel = abs(subjectM - focusM) / maxOf(subjectM, focusM, 0.1)
    val ape = (22.0 / aperture.coerceAtLeast(0.7) - 1.0).coerceIn(0.0, 12.0) / 11.0
    // The focal factor is 1 at 85 mm and is clamped to 0.55–1.65.
    val focal = (focalMm / 85.0).coerceIn(0.55, 1.65)
    return (rel * ape * focal * 10.0).toFloat().coerceIn(0f, 12f)
}

/**
 * A labelled slider card with the formatted value on the right of the label. The incoming value is
 * clamped, so the Slider always receives a value inside its range.
 */
@Composable
private fun DofSliderRow(
    label: String,
    value: String,
    sliderValue: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    onValueChange: (Float) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(13.dp))
            .background(DofCard)
            .padding(horizontal = 13.dp, vertical = 6.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, color = DofText, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(value, color = DofCopperLight, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        Slider(
            value = sliderValue.coerceIn(valueRange.start, valueRange.endInclusive),
            onValueChange = onValueChange,
            valueRange = valueRange,
            modifier = Modifier.fillMaxWidth(),
            colors = SliderDefaults.colors(
                thumbColor = DofCopperLight,
                activeTrackColor = DofCopper,
                activeTickColor = Color.Transparent,
                inactiveTrackColor = DofLine,
                inactiveTickColor = Color.Transparent,
            ),
        )
    }
}

// Card that shows a label above a value.
@Composable
private fun DofStat(
    label: String,
    value: String,
    modifier: Modifier,
) {
    val shape = RoundedCornerShape(13.dp)
    Surface(
        modifier = modifier.border(1.dp, DofLine, RoundedCornerShape(13.dp)),
        color = DofCard,
        shape = shape,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 11.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Label and value are each limited to one line, so long values are cut instead of
            // wrapping.
            Text(label, color = DofMuted, fontSize = 10.sp, maxLines = 1)
            Text(value, color = DofCopperLight, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
    }
}

// Draws the near, focus and far distances on a logarithmic scale, with a small camera icon at the left.
@Composable
private fun DepthOfFieldDiagram(result: DepthOfFieldResult?, focusDistanceMeters: Double?) {
    // The axis starts 38 px from the left to leave room for the camera icon. Drawing stops if the
    // canvas is too narrow for the axis.
    Canvas(modifier = Modifier.fillMaxWidth().height(78.dp)) {
        val left = 38f
        val right = size.width - 8f
        if (right <= left) return@Canvas
        val y = size.height * 0.62f
        val focus = focusDistanceMeters ?: 3.0
        // farEnd sets the right edge of the scale: 20% past the far limit but at least 35% past
        // the focus. It is four times the focus when the far limit is unbounded, 3.5 times without
        // a result, and never below 0.3 m. For focus 3 m and far 3.32 m it is max(3.98, 4.05) =
        // 4.05 m.
        val farEnd = when {
            result == null -> focus * 3.5
            result.farMeters != null -> max(result.farMeters * 1.2, focus * 1.35)
            else -> focus * 4.0
        }.coerceAtLeast(0.3)
        // Distances map through ln(m + 1), so 0 m lands exactly on the left edge and near
        // distances get more width.
        val maxLog = ln(farEnd + 1.0)

        drawLine(DofLine, Offset(left, y), Offset(right, y), strokeWidth = 5f, cap = StrokeCap.Round)
        if (result != null) {
            val nearX = dofXAt(farEnd, maxLog, left, right, result.nearMeters)
            // An unbounded far limit runs the band to the right end and draws no far tick.
            val farX = if (result.farMeters != null) dofXAt(farEnd, maxLog, left, right, result.farMeters) else right
            drawLine(
                DofCopper.copy(alpha = 0.36f),
                Offset(nearX, y),
                Offset(farX, y),
                strokeWidth = 20f,
                cap = StrokeCap.Round,
            )
            drawLine(DofCopperLight, Offset(nearX, y - 13f), Offset(nearX, y + 13f), strokeWidth = 2f)
            if (result.farMeters != null) drawLine(DofCopperLight, Offset(farX, y - 13f), Offset(farX, y + 13f), strokeWidth = 2f)
            // The focus marker is taller than the limit ticks and reaches above the band.
            val focusX = dofXAt(farEnd, maxLog, left, right, result.focusMeters)
            drawLine(DofText, Offset(focusX, y - 24f), Offset(focusX, y + 20f), strokeWidth = 2f)
            drawCircle(DofCopperLight, radius = 5f, center = Offset(focusX, y))
        }

        // The camera icon to the left of the axis: a body, a lens circle and two tripod legs.
        drawRoundRect(DofText, topLeft = Offset(left - 35f, y - 10f), size = Size(22f, 17f), cornerRadius = CornerRadius(3f, 3f))
        drawCircle(DofMuted, radius = 5f, center = Offset(left - 9f, y - 1f))
        drawLine(DofMuted, Offset(left - 28f, y + 8f), Offset(left - 33f, y + 17f), strokeWidth = 2f)
        drawLine(DofMuted, Offset(left - 28f, y + 8f), Offset(left - 21f, y + 17f), strokeWidth = 2f)
    }
}

/**
 * Returns a normalised position along the axis, with distances beyond farEnd clamped to the right
 * edge. With farEnd 4.05, a near limit of 2.74 m lands at ln 3.74 / ln 5.05 ≈ 0.815 of the width.
 */
private fun dofXAt(farEnd: Double, maxLog: Double, left: Float, right: Float, meters: Double): Float {
    val v = ln(meters.coerceIn(0.0, farEnd) + 1.0) / maxLog
    return left + v.toFloat() * (right - left)
}

/**
 * The inverse of sliderToDistance, linear in ln(distance) between ln(minimum) and ln(maximum).
 * With 0.25–100 m, 3 m gives (1.099 + 1.386) / 5.991 ≈ 0.41. The floors keep the logarithm defined
 * and the span non-zero.
 */
private fun distanceToSlider(distance: Double, minimum: Double, maximum: Double): Float {
    val minV = ln(minimum.coerceAtLeast(0.01))
    val maxV = ln(maximum.coerceAtLeast(minimum + 0.01))
    val value = ln(distance.coerceIn(minimum, maximum))
    return ((value - minV) / (maxV - minV)).toFloat().coerceIn(0f, 1f)
}

/**
 * Maps 0–1 back to metres exponentially, so 0 gives the minimum and 1 the maximum. The final clamp
 * absorbs rounding at both ends.
 */
private fun sliderToDistance(value: Float, minimum: Double, maximum: Double): Double {
    val minV = ln(minimum.coerceAtLeast(0.01))
    val maxV = ln(maximum.coerceAtLeast(minimum + 0.01))
    val distance = exp(minV + (maxV - minV) * value.coerceIn(0f, 1f))
    return distance.coerceIn(minimum, maximum)
}

/**
 * Below 1 m it shows whole centimetres, from 1000 m kilometres with two decimals, and otherwise
 * metres via formatDofNumber. Examples: 0.85 gives "85 cm", 3.4 gives "3,4 m" and 1500 gives "1,50
 * km".
 */
private fun formatDofDistance(meters: Double): String = when {
    meters < 1.0 -> "${String.format(Locale.GERMANY, "%.0f", meters * 100.0)} cm"
    meters >= 1_000.0 -> "${String.format(Locale.GERMANY, "%.2f", meters / 1_000.0)} km"
    else -> "${formatDofNumber(meters)} m"
}

/**
 * Whole numbers print without decimals. Others use German formatting with two decimals, then
 * trailing zeros and a trailing comma are trimmed: 5.6 gives "5,6", 1.25 gives "1,25" and 2.001
 * gives "2". Non-finite values give an empty string. The screen's replace(',', '.') parsing
 * reverses the comma.
 */
private fun formatDofNumber(value: Double): String {
    if (!value.isFinite()) return ""
    return if (value % 1.0 == 0.0) {
        value.toInt().toString()
    } else {
        String.format(Locale.GERMANY, "%.2f", value).trimEnd('0').trimEnd(',')
    }
}
