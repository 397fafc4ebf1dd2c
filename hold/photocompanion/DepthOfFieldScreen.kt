package de.lanveria.photocompanion

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

private val DofBackground = Color(0xFF0D0C0B)
private val DofCard = Color(0xFF151311)
private val DofRaised = Color(0xFF201A16)
private val DofCopper = Color(0xFFB8794F)
private val DofCopperLight = Color(0xFFD19A70)
private val DofText = Color(0xFFF2EEE9)
private val DofMuted = Color(0xFFB8B0A9)
private val DofLine = Color(0xFF493629)

/**
 * Thin-lens depth of field. With focal length f and focus distance s in metres, aperture N and
 * circle of confusion c, near = f²·s / (f² + c·N·(s − f)) and far = f²·s / (f² − c·N·(s − f)).
 * Returns null for input that cannot produce a valid near limit. A null far limit means the sharp
 * zone reaches infinity.
 */
fun calculateDepthOfField(
    focalLengthMm: Double,
    aperture: Double,
    focusDistanceMeters: Double,
    sensorWidthMm: Double,
    sensorHeightMm: Double,
): DepthOfFieldResult? {
    // Every input must be finite and strictly positive. Zero, negative, NaN or infinite values
    // give null instead of a division by zero or a meaningless distance.
    if (listOf(focalLengthMm, aperture, focusDistanceMeters, sensorWidthMm, sensorHeightMm).any {
            !it.isFinite() || it <= 0.0
        }) return null

    val focalMeters = focalLengthMm / 1_000.0
    // The formula needs s > f. At s ≤ f the term (s − f) is zero or negative, and the lens cannot
    // focus there.
    if (focusDistanceMeters <= focalMeters) return null

    val diagonalMm = hypot(sensorWidthMm, sensorHeightMm)
    // The circle of confusion is the sensor diagonal divided by 1500. For full frame, 36 × 24 mm
    // gives a diagonal of 43.27 mm, so c ≈ 0.0288 mm.
    val circleOfConfusionMm = diagonalMm / 1_500.0
    val circleOfConfusionMeters = circleOfConfusionMm / 1_000.0
    val focalSquared = focalMeters * focalMeters
    // Worked example: 50 mm at f/2.8, focused at 3 m on full frame. f² = 0.0025 and blurTerm ≈
    // 2.885e-5 · 2.8 · 2.95 ≈ 2.38e-4. That gives near ≈ 2.74 m and far ≈ 3.32 m.
    val blurTerm = circleOfConfusionMeters * aperture * (focusDistanceMeters - focalMeters)
    val nearDenominator = focalSquared + blurTerm
    if (nearDenominator <= 0.0) return null

    val nearDistance = focalSquared * focusDistanceMeters / nearDenominator
    val farDenominator = focalSquared - blurTerm
    // When blurTerm reaches f², the focus distance is at or beyond the hyperfocal distance.
    // Everything behind the near limit is sharp, so the far limit is null and the screen shows
    // "Unendlich".
    val farDistance = if (farDenominator <= 0.0) {
        null
    } else {
        focalSquared * focusDistanceMeters / farDenominator
    }

    if (!nearDistance.isFinite() || nearDistance <= 0.0) return null
    // A finite far limit must lie behind the focus point. Anything else signals numeric breakdown
    // and yields null.
    if (farDistance != null &&
        (!farDistance.isFinite() || farDistance < focusDistanceMeters)
    ) return null

    return DepthOfFieldResult(
        nearMeters = nearDistance,
        farMeters = farDistance,
        focusMeters = focusDistanceMeters,
    )
}

@Composable
fun DepthOfFieldScreen(
    store: PhotoProjectStore,
    initialPlan: CameraPlanState?,
    tourTarget: String? = null,
    tourTargetModifier: (String) -> Modifier = { Modifier },
) {
    val dofFocusRequester = remember { BringIntoViewRequester() }
    // This runs again whenever tourTarget changes. It waits 250 ms before scrolling the diagram
    // into view, so that the target has been composed and laid out first.
    LaunchedEffect(tourTarget) {
        if (tourTarget == "dof-diagram") {
            delay(250)
            dofFocusRequester.bringIntoView()
        }
    }

    val cameras = remember(store) { store.allCameras() }
    val lenses = remember(store) { store.allLenses() }
    val currentProject = remember(store) { store.currentProjectContext()?.project }
    // An explicit plan takes precedence over the current project. If neither exists, everything
    // falls back to the first camera and lens and to fixed defaults.
    val sourceState = initialPlan ?: currentProject?.let { project ->
        CameraPlanState(
            projectId = project.id,
            cameraId = project.cameraId,
            lensId = project.lensId,
            focalLengthMm = project.plannedFocalLengthMm,
            orientation = project.orientation,
        )
    }

    val initialCamera = sourceState?.cameraId ?: cameras.firstOrNull()?.id
    val compatibleLenses = lenses.filter { lens ->
        lens.compatibleCameraIds.isEmpty() || initialCamera == null ||
            initialCamera in lens.compatibleCameraIds
    }
    val initialLens = compatibleLenses.firstOrNull { it.id == sourceState?.lensId }
        ?: compatibleLenses.firstOrNull()
    // The planned focal length is kept only if it fits the chosen lens's zoom range. Otherwise the
    // lens minimum is used, and 50 mm when there is no lens at all.
    val defaultFocalLength = sourceState?.focalLengthMm
        ?.takeIf { value ->
            initialLens != null &&
                (value in initialLens.minimumFocalLengthMm..initialLens.maximumFocalLengthMm)
        } ?: initialLens?.minimumFocalLengthMm ?: 50.0
    val defaultAperture = initialLens?.maximumAperture
        ?.takeIf { it.isFinite() && it > 0.0 } ?: 5.6

    // The rememberSaveable keys reset each field when its source changes. For example, a different
    // lens resets focal length and aperture, while a different project resets all fields,
    // including the distance.
    val cameraIdText = rememberSaveable(sourceState?.projectId, sourceState?.cameraId) {
        mutableStateOf(initialCamera)
    }
    val lensIdText = rememberSaveable(sourceState?.projectId, sourceState?.lensId, initialCamera) {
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
    val distanceText = rememberSaveable(sourceState?.projectId) { mutableStateOf("3") }
    var equipmentExpanded by rememberSaveable { mutableStateOf(false) }

    val selectedCamera = cameras.firstOrNull { it.id == cameraIdText.value }
    // A lens with an empty compatibility list fits every camera, and with no camera selected every
    // lens is offered.
    val cameraFilteredLenses = lenses.filter { lens ->
        lens.compatibleCameraIds.isEmpty() ||
            cameraIdText.value == null ||
            cameraIdText.value in lens.compatibleCameraIds
    }
    val selectedLens = cameraFilteredLenses
        .firstOrNull { it.id == lensIdText.value }

    // Text inputs accept a decimal comma and must be finite and positive.
    val focalLengthMm = focalLengthText.value.replace(',', '.').toDoubleOrNull()
        ?.takeIf { it.isFinite() && it > 0.0 }
    val selectedAperture = apertureText.value.replace(',', '.').toDoubleOrNull()
        ?.takeIf { it.isFinite() && it > 0.0 }
    val focusMeters = distanceText.value.replace(',', '.').toDoubleOrNull()
        ?.takeIf { it.isFinite() && it > 0.0 }
    val focalOutOfLens = focalLengthMm != null && selectedLens != null &&
        focalLengthMm !in selectedLens.minimumFocalLengthMm..selectedLens.maximumFocalLengthMm
    // The small tolerance keeps a typed value equal to the lens's maximum aperture, after a text
    // round trip, from being rejected by floating-point rounding.
    val apertureTooOpen = selectedAperture != null && selectedLens != null &&
        selectedLens.maximumAperture > 0.0 &&
        selectedAperture + 0.000001 < selectedLens.maximumAperture
    // The checks run in order, so only the first failing condition is shown to the user. The last
    // check mirrors the s > f rule in calculateDepthOfField.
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
    // The repeated null checks let the compiler smart-cast the values. When problem is null, they
    // all hold already.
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

    // Without a lens, the focal length slider spans 18–200 mm.
    val focalBounds = selectedLens?.let {
        it.minimumFocalLengthMm..it.maximumFocalLengthMm
    } ?: 18.0..200.0
    val sliderFocalLength = (focalLengthMm ?: defaultFocalLength)
        .coerceIn(focalBounds.start, focalBounds.endInclusive)
    val lensMaximumAperture = selectedLens?.maximumAperture?.takeIf { it > 0.0 } ?: 1.8
    // This is the lowest f-number the aperture slider may offer. It is the lens's maximum
    // aperture, or f/1.8 when no lens is selected, and never below f/0.7.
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
    // Keeps the standard stops from the lens maximum upward. If the lens maximum is not itself a
    // standard stop, it is prepended. For example, a lens at f/1.7 gives 1.7, 1.8, 2.0 and so on,
    // so the slider can reach wide open.
    val apertureValues = standardApertures.filter { it >= sliderMinimumAperture - 0.01 }
        .let { values ->
            if (values.isNotEmpty() && values.first() <= sliderMinimumAperture + 0.01) values
            else listOf(sliderMinimumAperture) + values
        }
    // Snap the aperture to the nearest slider stop.
    val sliderAperture = apertureValues
        .minByOrNull { abs(it - (selectedAperture ?: defaultAperture)) } ?: sliderMinimumAperture
    // The aperture slider works on indices into apertureValues, not f-numbers. This makes every
    // position land exactly on a stop.
    val apertureIndex = apertureValues.indexOf(sliderAperture).coerceAtLeast(0)
    // The closest slider distance is twice the focal length, but at least 0.25 m. For example, 200
    // mm gives 0.4 m, and 50 mm gives 0.25 m.
    val distanceMinimum = max(0.25, (focalLengthMm ?: defaultFocalLength) / 1_000.0 * 2.0)
    val distanceMaximum = 100.0
    val sliderDistance = (focusMeters ?: 3.0).coerceIn(distanceMinimum, distanceMaximum)
    val fullFrameDiagonal = 43.27
    // A missing camera or a zero diagonal falls back to the full-frame diagonal, which avoids a
    // division by zero below.
    val currentDiagonal = selectedCamera?.let {
        hypot(it.sensorWidthMm, it.sensorHeightMm).takeIf { diagonal -> diagonal > 0.0 }
    } ?: fullFrameDiagonal
    val referenceDiagonal = cameras.firstOrNull { it.id == initialCamera }?.let {
        hypot(it.sensorWidthMm, it.sensorHeightMm).takeIf { diagonal -> diagonal > 0.0 }
    } ?: currentDiagonal
    // This is the full-frame-equivalent focal length relative to the starting equivalent focal
    // length. For example, doubling the focal length on the same camera gives 2.0, which is
    // clamped to 1.9 for drawing. The divisor is floored at 0.1 to avoid dividing by zero.
    val angleOfView = sliderFocalLength * fullFrameDiagonal /
        currentDiagonal /
        (defaultFocalLength * fullFrameDiagonal / referenceDiagonal).coerceAtLeast(0.1)
    val visualZoom = angleOfView.coerceIn(0.78, 1.9).toFloat()
    // Distance is checked before aperture, so near or far focus decides the tip even at a very
    // open or closed aperture.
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
        // Camera and lens selection goes through chooseCamera and chooseLens, which rewrite the
        // dependent text fields together.
        EquipmentDisclosure(
            camera = selectedCamera,
            lens = selectedLens,
            cameras = cameras,
            lenses = cameraFilteredLenses,
            expanded = equipmentExpanded,
            onToggleExpanded = { equipmentExpanded = !equipmentExpanded },
            onCameraSelected = { camera ->
                chooseCamera(
                    lenses = lenses,
                    lensIdText = lensIdText,
                    focalLengthText = focalLengthText,
                    apertureText = apertureText,
                    cameraIdText = cameraIdText,
                    camera = camera,
                )
            },
            onLensSelected = { lens ->
                chooseLens(
                    currentState = sourceState,
                    lensIdText = lensIdText,
                    focalLengthText = focalLengthText,
                    apertureText = apertureText,
                    lens = lens,
                )
            },
        )
        DofPhotoScene(
            modifier = Modifier
                .fillMaxWidth()
                .height(258.dp),
            zoom = visualZoom,
            aperture = sliderAperture,
            currentFocalLength = sliderFocalLength,
            currentDistance = sliderDistance,
            showBackground = selectedCamera != null,
            caption = "Fokus auf Person · Baum im Hintergrund",
        )

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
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
            DofSliderRow(
                label = "Brennweite",
                value = "${formatDofNumber(sliderFocalLength)} mm",
                sliderValue = sliderFocalLength.toFloat(),
                valueRange = focalBounds.start.toFloat()..focalBounds.endInclusive.toFloat(),
                onValueChange = { focalLengthText.value = formatDofNumber(it.toDouble()) },
            )
            // The distance slider runs on a normalised 0..1 scale between distanceMinimum and
            // distanceMaximum. distanceToSlider and sliderToDistance convert in each direction.
            DofSliderRow(
                label = "Fokusentfernung",
                value = formatDofDistance(sliderDistance),
                sliderValue = distanceToSlider(
                    distanceMeters = sliderDistance,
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

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (tourTarget == "dof-diagram") {
                        Modifier
                            .bringIntoViewRequester(dofFocusRequester)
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
                DepthOfFieldDiagram(
                    result = result,
                    focusMeters = focusMeters,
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
                // A null total follows from a null far limit, so both show "Unendlich" together.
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
