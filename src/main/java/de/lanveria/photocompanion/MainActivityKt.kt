package de.lanveria.photocompanion

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.view.ViewCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun PhotoCompanionApp() {
    var page by rememberSaveable { mutableStateOf("Start") }
    var selectedTool by rememberSaveable { mutableStateOf<String?>(null) }
    var plannerSection by rememberSaveable { mutableStateOf(PlannerSection.MAP) }
    var filterReturnPage by rememberSaveable { mutableStateOf("Start") }
    var filterSource by rememberSaveable { mutableStateOf("Start") }
    var filterReturnTool by rememberSaveable { mutableStateOf<String?>(null) }
    var filterReturnSection by rememberSaveable { mutableStateOf(PlannerSection.MAP) }
    // Plain remember, unlike the saveable navigation state around it, so this spot is reset when
    // the activity is recreated.
    var filterSpot by remember { mutableStateOf<PhotoSpot?>(null) }
    var showFOVForCurrentSpot by rememberSaveable { mutableStateOf(false) }
    var fovSpot by remember { mutableStateOf<PhotoSpot?>(null) }
    var showDepthOfFieldCalculator by rememberSaveable { mutableStateOf(false) }
    var depthOfFieldSpot by remember { mutableStateOf<PhotoSpot?>(null) }
    var infoPage by rememberSaveable { mutableStateOf<String?>(null) }
    var profileSection by rememberSaveable { mutableStateOf("profile") }
    var infoReturnPage by rememberSaveable { mutableStateOf("Start") }
    var infoReturnTool by rememberSaveable { mutableStateOf<String?>(null) }
    var infoReturnSection by rememberSaveable { mutableStateOf(PlannerSection.MAP) }
    var openSkyAtlas by rememberSaveable { mutableStateOf(false) }
    var nestedBackAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    var openGearRequestedFromDrawer by rememberSaveable { mutableStateOf(false) }
    var notesDraft by rememberSaveable { mutableStateOf("") }
    val notes = remember { mutableStateListOf<String>() }
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    val currentVersionName = remember(context) {
        // Falls back to "1.1" both when the package lookup throws and when versionName is null.
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.1" }.getOrDefault("1.1")
    }


    LaunchedEffect(Unit) {
        // A null result means no update is offered, and the dialog is skipped.
        val availableUpdate = fetchCompanionUpdate(context) ?: return@LaunchedEffect
        AlertDialog.Builder(context)
            .setTitle("Neue Version verfügbar")
            .setMessage("Für UN Photo Companion ist Version ${availableUpdate.versionName} verfügbar.")
            .setNegativeButton("Später", null)
            .setPositiveButton("Download öffnen") { _, _ ->
                runCatching {
                    // Wrapped so that an unparsable URL or a missing activity for ACTION_VIEW does
                    // not crash the dialog callback.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(availableUpdate.downloadUrl)))
                }
            }
            .show()
    }

    val tourPreferences = remember(context) {
        context.getSharedPreferences("companion_intro_tour", Context.MODE_PRIVATE)
    }
    var showTour by rememberSaveable { mutableStateOf(false) }
    var tourStep by rememberSaveable { mutableIntStateOf(0) }
    var tourTarget by remember { mutableStateOf<Rect?>(null) }
    var tourReturnPage by rememberSaveable { mutableStateOf("Start") }
    var tourReturnTool by rememberSaveable { mutableStateOf<String?>(null) }
    var tourReturnSection by rememberSaveable { mutableStateOf(PlannerSection.MAP) }
    // getOrNull yields null for an out-of-range step instead of throwing.
    val currentTourStep = companionTourSteps.getOrNull(tourStep)
    val activeTourTarget = if (showTour && currentTourStep != null) currentTourStep.target else null

    val photoSpotStore = remember(context) { PhotoSpotStore(context) }
    val photoProjectStore = remember(context) { PhotoProjectStore(context) }
    val photoNotebookStore = remember(context) { PhotoNotebookStore(context) }
    val accountRepository = remember(context) { UntamedAccountRepository(context) }
    val syncMetadataStore = remember(context) { PhotoSyncMetadataStore(context) }
    var companionAccount by remember { mutableStateOf<CompanionAccount?>(null) }
    var pickingImportImage by remember { mutableStateOf(false) }
    val accountMessageState = remember { mutableStateOf<String?>(null) }
    var accountMessage by accountMessageState
    val syncBusyState = remember { mutableStateOf(false) }
    var syncBusy by syncBusyState
    var firstSyncComplete by remember { mutableStateOf(false) }

    // Saves the current location so finishTour can restore it after the tour has navigated around.
    fun startTour() {
        tourReturnPage = page
        tourReturnTool = selectedTool
        tourReturnSection = plannerSection
        tourStep = 0
        tourTarget = null
        showTour = true
    }

    // Persisting the completed flag stops the delayed auto-start check from launching the tour
    // again on the next start.
    fun finishTour() {
        page = tourReturnPage
        selectedTool = tourReturnTool
        plannerSection = tourReturnSection
        infoPage = null
        nestedBackAction = null
        openGearRequestedFromDrawer = false
        coroutineScope.launch { drawerState.close() }
        showTour = false
        tourTarget = null
        tourPreferences.edit().putBoolean("companion_tour_completed_v1", true).apply()
    }

    // Only the first matching branch runs, so one back press undoes exactly one level. The order
    // matters: an open drawer closes before anything else, and a registered nested action takes
    // precedence over page-level navigation.
    fun navigateBackOneLevel() {
        when {
            drawerState.isOpen -> coroutineScope.launch { drawerState.close() }
            nestedBackAction != null -> nestedBackAction?.invoke()
            infoPage != null -> {
                page = infoReturnPage
                selectedTool = infoReturnTool
                plannerSection = infoReturnSection
                infoPage = null
            }
            page == "Profil" -> {
                profileSection = "profile"
                page = "Start"
            }
            // A filter calculator opened from the planner or the exposure meter returns to that
            // source tool, not to Start.
            selectedTool == "Filterrechner" && (filterSource == "Fotoplanung" || filterSource == "Belichtungsmesser") -> {
                selectedTool = filterSource
                plannerSection = filterReturnSection
                filterSpot = null
            }
            selectedTool == "Bildwinkel · FOV" && showFOVForCurrentSpot -> {
                selectedTool = "Fotoplanung"
                showFOVForCurrentSpot = false
                fovSpot = null
            }
            selectedTool == "Schärfentiefe" && showDepthOfFieldCalculator -> {
                selectedTool = "Fotoplanung"
                showDepthOfFieldCalculator = false
                depthOfFieldSpot = null
            }
            selectedTool == "Himmelsatlas" && openSkyAtlas -> {
                selectedTool = "Fotoplanung"
                openSkyAtlas = false
            }
            else -> {
                selectedTool = null
                page = "Start"
            }
        }
    }

    val pickVisualMediaLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { image ->
        if (image == null) return@rememberLauncherForActivityResult
        // pickingImportImage stays true for the whole upload, and the finally block clears it on
        // failure too.
        coroutineScope.launch {
            pickingImportImage = true
            try {
                companionAccount = withContext(Dispatchers.IO) { accountRepository.uploadProfileImage(image) }
            } catch (e: Exception) {
                accountMessage = e.message
            } finally {
                pickingImportImage = false
            }
        }
    }
    val photoSpots = remember { mutableStateListOf<PhotoSpot>() }
    val photoSpotImages = remember { mutableStateListOf<PhotoSpotImage>() }

    // The map-based planner sections need the screen edges for dragging, not for system back gestures.
    val plannerGesturesActive = selectedTool == "Fotoplanung" && plannerSection in setOf(
        PlannerSection.MAP,
        PlannerSection.SUN,
        PlannerSection.MOON,
        PlannerSection.CAMERA,
    )

    LaunchedEffect(Unit) {
        delay(700)
        if (!tourPreferences.getBoolean("companion_tour_completed_v1", false)) startTour()
    }

    // Restarts on every step change, and each step drives page, tool, section and drawer. tourStep
    // must stay within companionTourSteps here, because plain indexing throws otherwise.
    LaunchedEffect(showTour, tourStep) {
        if (showTour) {
            val step = companionTourSteps[tourStep]
            page = step.page
            selectedTool = step.tool
            plannerSection = step.section
            infoPage = null
            nestedBackAction = null
            openGearRequestedFromDrawer = step.openGear
            // open() and close() animate while suspended. A step change cancels a running
            // animation and starts the next step's.
            if (step.drawerOpen) drawerState.open() else drawerState.close()
        }
    }

    // Remembered so that children get the same lambda instance on every recomposition. Passing
    // null clears the nested action.
    val registerNestedBackAction: ((() -> Unit)?) -> Unit = remember { { action -> nestedBackAction = action } }

    val toolOpenedFromContext = when (selectedTool) {
        "Bildwinkel · FOV" -> showFOVForCurrentSpot
        "Filterrechner" -> filterSource == "Fotoplanung" || filterSource == "Belichtungsmesser"
        "Schärfentiefe" -> showDepthOfFieldCalculator
        "Himmelsatlas" -> openSkyAtlas
        else -> false
    }
    // "Home" appears only when back would reach the fallback branch and return to Start.
    val backLabel = if (nestedBackAction == null && infoPage == null && page != "Profil" && !toolOpenedFromContext) "Home" else "Zurück"
    val atHome = selectedTool == null && infoPage == null && page == "Start"

    // Disabled at home, so the system's default back behaviour applies there.
    BackHandler(enabled = drawerState.isOpen || !atHome) {
        navigateBackOneLevel()
    }

    // Registered after the navigation handler, so while the tour shows this one receives back
    // presses first. Back from step 3 goes to step 2, and back from step 0 ends the tour.
    BackHandler(enabled = showTour) {
        if (tourStep > 0) {
            tourTarget = null
            tourStep -= 1
        } else {
            finishTour()
        }
    }

    DisposableEffect(plannerGesturesActive) {
        val decorView = (context as ComponentActivity).window.decorView
        val updateGestureExclusion = {
            if (Build.VERSION.SDK_INT >= 29 && plannerGesturesActive) {
                // 48 dp in pixels: at density 2.75 this is 132 px per edge strip.
                val edgeWidth = (context.resources.displayMetrics.density * 48f).toInt()
                val width = decorView.width
                val height = decorView.height
                // Before the first layout the width is 0, so nothing is set. The layout listener
                // applies the strips once a size exists.
                if (width > edgeWidth * 2 && height > 0) {
                    ViewCompat.setSystemGestureExclusionRects(
                        decorView,
                        listOf(
                            android.graphics.Rect(0, 0, edgeWidth, height),
                            android.graphics.Rect(width - edgeWidth, 0, width, height),
                        ),
                    )
                }
            } else {
                ViewCompat.setSystemGestureExclusionRects(decorView, emptyList())
            }
        }
        val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateGestureExclusion() }
        decorView.addOnLayoutChangeListener(layoutListener)
        // Posted so that the first attempt runs after the pending layout pass.
        decorView.post { updateGestureExclusion() }
        // Clears the strips so that the edge exclusion does not outlive the planner sections.
        MainActivityPhotoCompanionAppLambdaInlinedOnDisposeClosure114x0x1(decorView, layoutListener)
    }

    LaunchedEffect(photoSpotStore) {
        photoSpots.addAll(withContext(Dispatchers.IO) { photoSpotStore.allSpots() })
        photoSpotImages.addAll(withContext(Dispatchers.IO) { photoSpotStore.allImages() })
    }

    // Clearing first makes the reload replace the list instead of appending duplicates.
    LaunchedEffect(photoNotebookStore) {
        notes.clear()
        notes.addAll(withContext(Dispatchers.IO) { photoNotebookStore.allNotes() }.map { it.body })
    }

    LaunchedEffect(accountRepository) {
        try {
            companionAccount = withContext(Dispatchers.IO) { accountRepository.currentAccount() }
        } catch (e: Exception) {
            accountMessage = e.message ?: "Das Konto konnte gerade nicht geladen werden."
        }
    }

    // Read per account. Until it is true, neither the periodic loop nor the network callback
    // syncs.
    LaunchedEffect(companionAccount?.id) {
        val accountId = companionAccount?.id ?: return@LaunchedEffect
        firstSyncComplete = withContext(Dispatchers.IO) { syncMetadataStore.firstSyncComplete(accountId) }
    }

    // Retries the sync every 30 seconds while a network is available.
    LaunchedEffect(companionAccount?.id, firstSyncComplete) {
        val account = companionAccount ?: return@LaunchedEffect
        if (!firstSyncComplete) return@LaunchedEffect
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java) ?: return@LaunchedEffect
        while (true) {
            delay(30_000)
            // syncBusy keeps this loop and the network callback from running syncPending at the
            // same time. There is no suspension point between the check and the set.
            if (connectivityManager.activeNetwork != null && !syncBusy) {
                syncBusy = true
                try {
                    withContext(Dispatchers.IO, MainActivityPhotoCompanionAppClosure11x1x1(accountRepository, account, photoProjectStore, photoSpotStore, photoNotebookStore, syncMetadataStore))
                    // The notes list is reloaded from the store after every successful sync.
                    notes.clear()
                    notes.addAll(withContext(Dispatchers.IO, MainActivityPhotoCompanionAppClosure11x1x2(photoNotebookStore)).map { it.body })
                } catch (e: Exception) {
                    accountMessage = e.message ?: "Synchronisierung wird fortgesetzt, sobald die Verbindung verfügbar ist."
                } finally {
                    syncBusy = false
                }
            }
        }
    }

    // The callback captures account and firstSyncComplete when it is registered. It is
    // re-registered whenever either key changes.
    DisposableEffect(companionAccount?.id, firstSyncComplete) {
        val account = companionAccount
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Nothing is registered without an account, before the first sync or without the service.
        if (account == null || !firstSyncComplete || connectivityManager == null) {
            return@DisposableEffect MainActivityPhotoCompanionAppLambdaInlinedOnDisposeClosure120x0x1()
        }
        // onAvailable runs on a ConnectivityManager thread; the callback launches its sync into
        // the composition scope before touching state.
        val networkCallback = MainActivityPhotoCompanionAppCallbackClosure12x1x1(
            coroutineScope, notes, syncBusyState, accountRepository, account,
            photoProjectStore, photoSpotStore, photoNotebookStore, syncMetadataStore, accountMessageState,
        )
        // If a default network already exists, onAvailable fires right after registration and
        // triggers an immediate sync.
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
        // Unregistering a callback that was never registered throws, which is swallowed there.
        MainActivityPhotoCompanionAppLambdaInlinedOnDisposeClosure120x0x2(this, connectivityManager, networkCallback)
    }

    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        val colorScheme = if (androidx.compose.foundation.isSystemInDarkTheme()) darkColorScheme(
            primary = GreenDark,
            secondary = BlueDark,
            tertiary = AmberDark,
            background = DarkBackground,
            surface = DarkSurface,
            onPrimary = DarkBackground,
            onSecondary = DarkBackground,
            onTertiary = DarkBackground,
            onBackground = DarkOnSurface,
            onSurface = DarkOnSurface,
        ) else lightColorScheme(
            primary = GreenPrimary,
            secondary = BluePrimary,
            tertiary = AmberPrimary,
            background = WeissWarm,
            surface = SurfaceColor,
            onPrimary = WeissWarm,
            onSecondary = WeissWarm,
            onTertiary = WeissWarm,
            onBackground = BraunDunkel,
            onSurface = GrauText,
        )
        CompositionLocalProvider(LocalContentColor provides colorScheme.onBackground) {
        }
    }
}

// Theme colours: the dark scheme keeps the app's near-black and warm white, the light one warm paper tones.
private val GreenDark = Color(0xFF8DBF94)
private val BlueDark = Color(0xFF9DB8D9)
private val AmberDark = Color(0xFFE0B070)
private val DarkBackground = Color(0xFF0E0D0C)
private val DarkSurface = Color(0xFF151311)
private val DarkOnSurface = Color(0xFFF2EEE9)
private val GreenPrimary = Color(0xFF3E6B48)
private val BluePrimary = Color(0xFF3D5A80)
private val AmberPrimary = Color(0xFF9C6A2E)
private val WeissWarm = Color(0xFFF2EEE9)
private val SurfaceColor = Color(0xFFFFFBF7)
private val BraunDunkel = Color(0xFF3B2A20)
private val GrauText = Color(0xFF4A4541)

// Photo planner actions
fun savePhotoSpot(
    scope: kotlinx.coroutines.CoroutineScope,
    photoSpots: androidx.compose.runtime.snapshots.SnapshotStateList<PhotoSpot>,
    spotImages: androidx.compose.runtime.snapshots.SnapshotStateList<PhotoSpotImage>,
    context: Context,
    spotStore: PhotoSpotStore,
    spot: PhotoSpot,
    photos: List<Uri>,
) {
    scope.launch(block = MainActivityPhotoCompanionAppClosure13x2x1x1x2x1x8x1x1(photoSpots, spotImages, context, spotStore, spot, photos))
}

fun deletePhotoSpot(
    scope: kotlinx.coroutines.CoroutineScope,
    photoSpots: androidx.compose.runtime.snapshots.SnapshotStateList<PhotoSpot>,
    spotImages: androidx.compose.runtime.snapshots.SnapshotStateList<PhotoSpotImage>,
    spotStore: PhotoSpotStore,
    spotId: String,
) {
    scope.launch(block = MainActivityPhotoCompanionAppClosure13x2x1x1x2x1x9x1x1(photoSpots, spotImages, spotStore, spotId))
}

fun addSpotPhotos(
    scope: kotlinx.coroutines.CoroutineScope,
    spotImages: androidx.compose.runtime.snapshots.SnapshotStateList<PhotoSpotImage>,
    context: Context,
    spotStore: PhotoSpotStore,
    spotId: String,
    uris: List<Uri>,
) {
    scope.launch(block = MainActivityPhotoCompanionAppClosure13x2x1x1x2x1x10x1x1(uris, spotImages, context, spotStore, spotId))
}

fun deleteSpotPhoto(
    scope: kotlinx.coroutines.CoroutineScope,
    spotImages: androidx.compose.runtime.snapshots.SnapshotStateList<PhotoSpotImage>,
    spotStore: PhotoSpotStore,
    imageId: String,
) {
    scope.launch(block = MainActivityPhotoCompanionAppClosure13x2x1x1x2x1x11x1x1(spotImages, spotStore, imageId))
}

/** Makes the image the preferred photo of its spot. */
fun updateSpotPhoto(
    scope: kotlinx.coroutines.CoroutineScope,
    spotImages: androidx.compose.runtime.snapshots.SnapshotStateList<PhotoSpotImage>,
    spotStore: PhotoSpotStore,
    imageId: String,
) {
    scope.launch(block = MainActivityPhotoCompanionAppClosure13x2x1x1x2x1x12x1x1(spotImages, spotStore, imageId))
}

// Depth of field and field of view actions
/** Writes the FOV tool's camera, lens, focal length and orientation into the current project, then opens the planner's camera section. */
internal fun applyFovSelection(
    scope: kotlinx.coroutines.CoroutineScope,
    store: PhotoProjectStore,
    selectedSection: androidx.compose.runtime.MutableState<String>,
    toolReturnSection: androidx.compose.runtime.MutableState<String?>,
    plannerSection: androidx.compose.runtime.MutableState<PlannerSection>,
    fovOpenedFromPlanner: androidx.compose.runtime.MutableState<Boolean>,
    fovCameraPlan: androidx.compose.runtime.MutableState<CameraPlanState?>,
    selectedTool: androidx.compose.runtime.MutableState<String?>,
    selection: FovSelection,
) {
    scope.launch(block = MainActivityPhotoCompanionAppClosure13x2x1x1x2x2x15x2x1x1(store, selection, selectedSection, toolReturnSection, plannerSection, fovOpenedFromPlanner, fovCameraPlan, selectedTool))
}
