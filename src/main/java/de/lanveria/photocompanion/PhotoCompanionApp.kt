/*
 * Builds the app's Compose shell. PhotoCompanionApp keeps every navigation, tour, account and sync
 * value in remembered MutableState holders and passes the holders themselves to drawerContent, the
 * footer and PhotoCompanionAppContent, so each of them can switch screens by writing one.
 * PhotoCompanionAppContent shows the planner when the tool is "Fotoplanung", and otherwise an
 * information page, another tool or the page, in that order. Screens are keyed by German string
 * literals compared across navigateBackOneLevel, openHomeTool and the content branches, so a
 * renamed title must change everywhere. Slow work is launched into the composition's scope and
 * writes its results back into the holders. startTour saves page, tool and section; finishTour
 * restores them.
 */
package de.lanveria.photocompanion

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import java.net.URL
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This is the root composable. The rememberSaveable holders (page, tool, section, flags, tour
 * step) survive rotation and process recreation. The plain remember holders, such as the spot
 * lists, account, plans and tour bounds, start empty again and are refilled by the effects below
 * or by the next tour layout.
 */
@Composable
internal fun PhotoCompanionApp() {
    // The top-level page name, such as "Start", "Planung", "Licht", "Notizen" or "Profil". It is
    // shown only when no tool and no information page is selected.
    val pageState = rememberSaveable { mutableStateOf("Start") }
    var page by pageState
    // The title of the open tool, or null. "Fotoplanung" outranks everything in
    // PhotoCompanionAppContent; any other tool outranks the page but yields to an open information
    // page.
    val selectedToolState = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedTool by selectedToolState
    // The planner section shown while the tool is "Fotoplanung". Home, the category pages, the
    // tour step effect and Back all write it when they enter or leave the planner.
    val plannerSectionState = rememberSaveable { mutableStateOf(PlannerSection.MAP) }
    var plannerSection by plannerSectionState
    var filterReturnPage by rememberSaveable { mutableStateOf("Start") }
    // The origin of the filter calculator, handed on as filterReturnTool. "Fotoplanung" or
    // "Belichtungsmesser" turn the back label into "Zurück"; openHomeTool and the category pages
    // write "Start".
    val filterSourceState = rememberSaveable { mutableStateOf("Start") }
    var filterSource by filterSourceState
    var filterReturnTool by rememberSaveable { mutableStateOf<String?>(null) }
    var filterReturnSection by rememberSaveable { mutableStateOf(PlannerSection.MAP) }
    var filterSpot by remember { mutableStateOf<PhotoSpot?>(null) }
    // True while the FOV tool shows a plan handed over from the planner. It turns the back label
    // into "Zurück" and is reset whenever a tool is opened from Home or a category page.
    val fovOpenedFromPlannerState = rememberSaveable { mutableStateOf(false) }
    var fovOpenedFromPlanner by fovOpenedFromPlannerState
    var fovSpot by remember { mutableStateOf<PhotoSpot?>(null) }
    // Plays the same role for the depth-of-field tool. The planner's openDof callback sets it, and
    // openHomeTool and the category pages clear it.
    val dofOpenedFromPlannerState = rememberSaveable { mutableStateOf(false) }
    var dofOpenedFromPlanner by dofOpenedFromPlannerState
    var depthOfFieldSpot by remember { mutableStateOf<PhotoSpot?>(null) }
    // The title of an information page chosen in the drawer, or null. While set, it is rendered
    // instead of any tool except the planner, and the back label reads "Zurück".
    val infoPageState = rememberSaveable { mutableStateOf<String?>(null) }
    var infoPage by infoPageState
    // The sub-screen of the profile page: "login", "register", "edit", or "profile" for the
    // account view. Any unknown value also shows the account view.
    val profileSectionState = rememberSaveable { mutableStateOf("profile") }
    var profileSection by profileSectionState
    // The return page for an information page or the profile. Together with the return tool and
    // section below, restoreMenuReturn copies it back.
    val infoReturnPageState = rememberSaveable { mutableStateOf("Start") }
    var infoReturnPage by infoReturnPageState
    val infoReturnToolState = rememberSaveable { mutableStateOf<String?>(null) }
    var infoReturnTool by infoReturnToolState
    val infoReturnSectionState = rememberSaveable { mutableStateOf(PlannerSection.MAP) }
    var infoReturnSection by infoReturnSectionState
    // True when the sky atlas was opened from the planner. closeAtlas then returns to the planner
    // section held in atlasReturnSectionState; when false, it returns to Start.
    val atlasOpenedFromPlannerState = rememberSaveable { mutableStateOf(false) }
    var atlasOpenedFromPlanner by atlasOpenedFromPlannerState
    // A back action registered by a nested screen; the atlas and the film screen receive
    // registerNestedBackAction. navigateBackOneLevel runs it before any other step except closing
    // the drawer, and a non-null value also shows "Zurück".
    val nestedBackActionState = remember { mutableStateOf<(() -> Unit)?>(null) }
    var nestedBackAction by nestedBackActionState
    // A request flag that PhotoPlanningScreen receives together with clearOpenGearRequest, which
    // resets it. Tour steps set it from their openGear field, and finishTour resets it.
    val openGearRequestedFromDrawerState = rememberSaveable { mutableStateOf(false) }
    var openGearRequestedFromDrawer by openGearRequestedFromDrawerState
    // One draft is shared by the Notizen page and the Notizen tool page, so unsaved text survives
    // switching between them and rotation.
    val notesDraftState = rememberSaveable { mutableStateOf("") }
    var notesDraft by notesDraftState
    // Only the note bodies are kept. The list is cleared and refilled from PhotoNotebookStore at
    // start and after each periodic sync, and is never edited piecemeal here.
    val notes = remember { mutableStateListOf<String>() }
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    // This scope is bound to this composition on the main thread. Everything launched into it is
    // cancelled when PhotoCompanionApp leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    // "1.1" is used when the package lookup throws or the version name is null. The value is keyed
    // on the context, so the lookup runs once per context.
    val currentVersionName = remember(context) {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.1" }.getOrDefault("1.1")
    }

    // Runs once when the app enters the composition. A null result from fetchCompanionUpdate shows
    // nothing; otherwise a platform dialog, not Compose state, offers the download.
    LaunchedEffect(Unit) {
        val availableUpdate = fetchCompanionUpdate(context) ?: return@LaunchedEffect
        AlertDialog.Builder(context)
            .setTitle("Neue Version verfügbar")
            .setMessage("Für UN Photo Companion ist Version ${availableUpdate.versionName} verfügbar.")
            .setNegativeButton("Später", null)
            .setPositiveButton("Download öffnen") { _, _ ->
                runCatching {
                    // If no installed app can open the link, startActivity throws. runCatching
                    // drops the exception, so the dialog closes and nothing opens.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(availableUpdate.downloadUrl)))
                }
            }
            .show()
    }

    // A private preferences file holding the "companion_tour_completed_v1" flag that the start
    // effect reads and finishTour writes.
    val tourPreferences = remember(context) {
        context.getSharedPreferences("companion_intro_tour", Context.MODE_PRIVATE)
    }
    // Saveable, so a running tour and its step continue after rotation.
    val showTourState = rememberSaveable { mutableStateOf(false) }
    var showTour by showTourState
    // An index into companionTourSteps. The step effect and the spotlight read it, and the tour
    // buttons and Back move it by one.
    val tourStepState = rememberSaveable { mutableIntStateOf(0) }
    var tourStep by tourStepState
    // The root-coordinate bounds of the highlighted element. Every step change sets it to null
    // first, so the previous target's bounds are not shown until the new target reports through
    // tourTargetModifier. It is not saveable, because bounds are measured again after layout.
    val tourTargetBoundsState = remember { mutableStateOf<Rect?>(null) }
    var tourTargetBounds by tourTargetBoundsState
    // The page, tool and section as they were before the tour. startTour fills them from page,
    // selected tool and planner section, and finishTour copies them back.
    val tourReturnPageState = rememberSaveable { mutableStateOf("Start") }
    var tourReturnPage by tourReturnPageState
    val tourReturnToolState = rememberSaveable { mutableStateOf<String?>(null) }
    var tourReturnTool by tourReturnToolState
    val tourReturnSectionState = rememberSaveable { mutableStateOf(PlannerSection.MAP) }
    var tourReturnSection by tourReturnSectionState
    // getOrNull returns null for an out-of-range step, which hides the spotlight and clears the
    // active target instead of throwing.
    val currentTourStep = companionTourSteps.getOrNull(tourStep)
    // The key of the element the current step highlights, or null when the tour is off. Each
    // tourTargetModifier compares its own key against it, so only one element reports bounds at a
    // time.
    val activeTourTarget = if (showTour && currentTourStep != null) currentTourStep.target else null

    // The stores are created once per context and shared by all effects and callbacks. The load
    // effects below are keyed on them, so a new store instance would run its load again.
    val photoSpotStore = remember(context) { PhotoSpotStore(context) }
    val photoProjectStore = remember(context) { PhotoProjectStore(context) }
    val photoNotebookStore = remember(context) { PhotoNotebookStore(context) }
    val accountRepository = remember(context) { UntamedAccountRepository(context) }
    val syncMetadataStore = remember(context) { PhotoSyncMetadataStore(context) }
    // The signed-in account, or null when signed out. Its id keys the first-sync effect, the
    // periodic sync loop and the network callback, so signing in, signing out or switching
    // accounts restarts all three.
    val companionAccountState = remember { mutableStateOf<CompanionAccount?>(null) }
    var companionAccount by companionAccountState
    // True while an account call or profile photo upload runs. ProfilePage disables its actions
    // and the sync button while it is set.
    val accountBusyState = remember { mutableStateOf(false) }
    var accountBusy by accountBusyState
    val accountMessageState = remember { mutableStateOf<String?>(null) }
    var accountMessage by accountMessageState
    // True while any sync runs. The periodic loop and syncWithCloud skip starting while it is set,
    // and the network callback receives the same holder.
    val syncBusyState = remember { mutableStateOf(false) }
    var syncBusy by syncBusyState
    // Whether the signed-in account has finished its first sync. Background sync in the two
    // effects below waits for it; until then, the profile page's sync button reads "PLANUNGEN MIT
    // DIESEM KONTO VERBINDEN".
    val firstSyncCompleteState = remember { mutableStateOf(false) }
    var firstSyncComplete by firstSyncCompleteState

    // State the closures and PhotoCompanionAppContent take: where the atlas returns to in the
    // planner, the EV handed to the filter calculator, the planner's seed for the atlas, the plans
    // handed to FOV and depth of field, and the page the planner returns to.
    val atlasReturnSectionState = rememberSaveable { mutableStateOf(PlannerSection.MAP) }
    // The exposure meter's filter button sets it and openFilterFromPlanner clears it. The filter
    // calculator reads it as its starting reading.
    val filterExposureEvState = rememberSaveable { mutableStateOf<Double?>(null) }
    // The seed the planner prepares for the atlas. closeAtlas, openHomeTool and the category pages
    // clear it.
    val pendingAtlasSeedState = remember { mutableStateOf<AtlasPlanningSeed?>(null) }
    // The FOV tool uses this plan when present, and otherwise one built from the current project.
    val fovCameraPlanState = remember { mutableStateOf<CameraPlanState?>(null) }
    // The depth-of-field counterpart of the FOV plan, set by the planner's openDof callback.
    val dofCameraPlanState = remember { mutableStateOf<CameraPlanState?>(null) }
    // openHomeTool and the category pages write it before opening the planner, and the atlas and
    // FOV handovers receive it as well.
    val plannerReturnPageState = rememberSaveable { mutableStateOf("Start") }

    // FinishTour takes the holders in the parameter order of finishTour. It is keyed only on the
    // preferences, because the holders and scope keep their identity for the composition's
    // lifetime.
    val finishTour = remember(tourPreferences) {
        FinishTour(
            tourPreferences, coroutineScope, showTourState, tourTargetBoundsState, infoPageState, tourReturnPageState, pageState,
            tourReturnToolState, selectedToolState, tourReturnSectionState, plannerSectionState, openGearRequestedFromDrawerState,
            nestedBackActionState, drawerState,
        )
    }

    // NavigateBackOneLevel gets the holders in navigateBackOneLevel's parameter order: page as
    // title, selected tool as subTitle, information page as pendingReturn, filter source as
    // lastTool, and the atlas, FOV and depth-of-field holders as the sky, camera and depth pairs.
    // No keys are needed because the holders never change.
    val navigateBackOneLevel = remember {
        NavigateBackOneLevel(
            drawerState, coroutineScope, nestedBackActionState, pageState, profileSectionState, infoPageState,
            infoReturnPageState, infoReturnToolState, selectedToolState, infoReturnSectionState, plannerSectionState,
            filterSourceState, atlasOpenedFromPlannerState, atlasReturnSectionState, pendingAtlasSeedState,
            fovOpenedFromPlannerState, fovCameraPlanState, dofOpenedFromPlannerState, dofCameraPlanState,
        )
    }

    // Registered during composition, as the activity result API requires. The picker result
    // arrives in the lambda, and a null Uri (picker closed without a choice) ends it.
    val pickVisualMediaLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { image ->
        if (image == null) return@rememberLauncherForActivityResult
        // accountBusy stays true for the whole upload, and the finally block clears it on
        // failure too.
        coroutineScope.launch {
            accountBusy = true
            // uploadProfilePhoto suspends inside coroutineScope, so this coroutine lasts until the
            // upload's own work has finished.
            uploadProfilePhoto(accountRepository, image, companionAccountState, accountMessageState, accountBusyState)
        }
    }
    // The spots and their images for the planner. They are loaded once at start and then cleared
    // and refilled by refreshPhotoSpots; the save and delete closures receive these same lists.
    val photoSpots = remember { mutableStateListOf<PhotoSpot>() }
    val photoSpotImages = remember { mutableStateListOf<PhotoSpotImage>() }

    // The map-based planner sections need the screen edges for dragging, not for system back gestures.
    val plannerGesturesActive = selectedTool == "Fotoplanung" && plannerSection in setOf(
        PlannerSection.MAP,
        PlannerSection.SUN,
        PlannerSection.MOON,
        PlannerSection.CAMERA,
    )

    // Starts the tour 700 ms after the app first composes, unless the completed flag is stored.
    // startTour receives page, selected tool and planner section and saves each into its tour
    // return holder.
    LaunchedEffect(Unit) {
        delay(700)
        if (!tourPreferences.getBoolean("companion_tour_completed_v1", false)) startTour(pageState, tourReturnPageState, selectedToolState, tourReturnToolState, plannerSectionState, tourReturnSectionState, tourStepState, tourTargetBoundsState, showTourState)
    }

    // Re-runs on each tour start and step change and moves the app to that step. Page, tool,
    // section and gear request come from the step, and any information page or nested back action
    // is cleared. A new step cancels a drawer animation still running for the previous one.
    LaunchedEffect(showTour, tourStep) {
        if (showTour) {
            val step = companionTourSteps[tourStep]
            page = step.page
            selectedTool = step.tool
            plannerSection = step.section
            infoPage = null
            nestedBackAction = null
            openGearRequestedFromDrawer = step.openGear
            if (step.drawerOpen) drawerState.open() else drawerState.close()
        }
    }

    // A stable setter for nestedBackAction. remember keeps one instance, so screens that take it
    // as a parameter do not see a new lambda on each recomposition. Passing null unregisters the
    // action.
    val registerNestedBackAction: ((() -> Unit)?) -> Unit = remember { { action -> nestedBackAction = action } }

    // True when the open tool was reached from the planner or the exposure meter rather than from
    // Home. Only these four tools can be opened that way.
    val toolOpenedFromContext = when (selectedTool) {
        "Bildwinkel · FOV" -> fovOpenedFromPlanner
        "Filterrechner" -> filterSource == "Fotoplanung" || filterSource == "Belichtungsmesser"
        "Schärfentiefe" -> dofOpenedFromPlanner
        "Himmelsatlas" -> atlasOpenedFromPlanner
        else -> false
    }
    // Shows "Home" when there is no nested action, no information page, no profile page and no
    // tool opened from elsewhere; in those cases the tool switch in navigateBackOneLevel ends on
    // Start. For example, FOV opened from the planner gives "Zurück".
    val backLabel = if (nestedBackAction == null && infoPage == null && page != "Profil" && !toolOpenedFromContext) "Home" else "Zurück"
    // Home means no tool, no information page and the Start page; only then may system Back leave
    // the app.
    val atHome = selectedTool == null && infoPage == null && page == "Start"

    // Enabled whenever there is somewhere to go back to. At Home with the drawer closed it is
    // disabled, and system Back reaches the activity.
    BackHandler(enabled = drawerState.isOpen || !atHome) {
        navigateBackOneLevel()
    }

    // Declared after the navigation handler, so while the tour runs it receives system Back first
    // (the most recently added enabled handler wins). Back goes one step back, or finishes the
    // tour on step 0.
    BackHandler(enabled = showTour) {
        if (tourStep > 0) {
            // Bounds are cleared before the step changes, so the old target's frame is not shown
            // at the new step.
            tourTargetBounds = null
            tourStep -= 1
        } else {
            finishTour()
        }
    }

    // Keyed on plannerGesturesActive, so it re-runs on entering or leaving the planner's map-based
    // sections and updates the system gesture exclusion rects to match.
    DisposableEffect(plannerGesturesActive) {
        // LocalContext must be a ComponentActivity here; any other context makes this cast throw.
        val decorView = (context as ComponentActivity).window.decorView
        val updateGestureExclusion = {
            if (Build.VERSION.SDK_INT >= 29 && plannerGesturesActive) {
                // Converts 48 dp per edge to pixels. For example, at density 2.75 the strip is 132
                // px, so each side excludes a 132 px wide, full-height band.
                val edgeWidth = (context.resources.displayMetrics.density * 48f).toInt()
                val width = decorView.width
                val height = decorView.height
                // Rects are set only once the view has a height and is wider than both strips
                // together. The layout listener calls again after the next layout.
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
                // Also reached below API 29, where ViewCompat does not apply exclusion rects, so
                // the call has no effect there.
                ViewCompat.setSystemGestureExclusionRects(decorView, emptyList())
            }
        }
        // Exclusion rects are in view pixels, so they are recomputed on every layout change, such
        // as a rotation.
        val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateGestureExclusion() }
        decorView.addOnLayoutChangeListener(layoutListener)
        // Posted so the first update runs after the current layout pass, when the decor view has
        // its size.
        decorView.post { updateGestureExclusion() }
        // Returned as the effect's result together with the view and listener, so disposal can
        // remove the listener added above.
        ClearGestureExclusionOnDispose(decorView, layoutListener)
    }

    // Runs once per spot store. Both lists are read on Dispatchers.IO and appended on the main
    // thread, spots first, then images.
    LaunchedEffect(photoSpotStore) {
        photoSpots.addAll(withContext(Dispatchers.IO, LoadInitialPhotoSpots(photoSpotStore)))
        photoSpotImages.addAll(withContext(Dispatchers.IO, LoadInitialSpotImages(photoSpotStore)))
    }

    // The notes are cleared before the bodies are added, so a repeated run replaces the list
    // rather than doubling it.
    LaunchedEffect(photoNotebookStore) {
        notes.clear()
        notes.addAll(withContext(Dispatchers.IO, LoadInitialNotes(photoNotebookStore)).map { it.body })
    }

    // Restores the signed-in account on IO. If loading throws, the account stays null and the
    // exception's message, or the fallback text, appears on the profile page.
    LaunchedEffect(accountRepository) {
        try {
            companionAccount = withContext(Dispatchers.IO, LoadCurrentAccount(accountRepository))
        } catch (e: Exception) {
            accountMessage = e.message ?: "Das Konto konnte gerade nicht geladen werden."
        }
    }

    // Reloads the first-sync flag whenever the account id changes. Without an account, the effect
    // returns early and the flag keeps its last value.
    LaunchedEffect(companionAccount?.id) {
        val accountId = companionAccount?.id ?: return@LaunchedEffect
        firstSyncComplete = withContext(Dispatchers.IO, LoadFirstSyncCompleteFlag(syncMetadataStore, accountId))
    }

    // Retries the sync every 30 seconds while a network is available.
    LaunchedEffect(companionAccount?.id, firstSyncComplete) {
        // Keyed like the network callback below, so a key change cancels the running loop. It
        // starts only for a signed-in account whose first sync is complete, and it captures the
        // account object when it starts.
        val account = companionAccount ?: return@LaunchedEffect
        if (!firstSyncComplete) return@LaunchedEffect
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java) ?: return@LaunchedEffect
        // The loop never ends on its own; it stops only by cancellation, which delay delivers when
        // the keys change or the app leaves the composition.
        while (true) {
            delay(30_000)
            // activeNetwork only shows that a default network exists, not that it reaches the
            // service. Failures then end up in the catch below.
            if (connectivityManager.activeNetwork != null && !syncBusy) {
                // Set before the IO work, so neither syncWithCloud nor this loop starts a second
                // sync in the meantime.
                syncBusy = true
                try {
                    withContext(Dispatchers.IO, RunPeriodicSync(accountRepository, account, photoProjectStore, photoSpotStore, photoNotebookStore, syncMetadataStore))
                    // After the sync, the visible notes are rebuilt from the notebook store on IO.
                    notes.clear()
                    notes.addAll(withContext(Dispatchers.IO, LoadNotesAfterPeriodicSync(photoNotebookStore)).map { it.body })
                } catch (e: Exception) {
                    // A failed run only sets the message; the loop carries on and tries again 30
                    // seconds later.
                    accountMessage = e.message ?: "Synchronisierung wird fortgesetzt, sobald die Verbindung verfügbar ist."
                } finally {
                    // finally also runs when the loop is cancelled mid-sync, so syncBusy cannot
                    // stay stuck at true.
                    syncBusy = false
                }
            }
        }
    }

    // Uses the same keys as the periodic loop. It registers a default-network callback for a
    // signed-in account after its first sync, and swaps it when the account or the flag changes.
    DisposableEffect(companionAccount?.id, firstSyncComplete) {
        val account = companionAccount
        // as? turns a missing or unexpected service into null instead of throwing.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Nothing is registered without an account, before the first sync or without the service.
        if (account == null || !firstSyncComplete || connectivityManager == null) {
            return@DisposableEffect NoNetworkCallbackDisposable()
        }
        // onAvailable runs on a ConnectivityManager thread; the callback launches its sync into
        // the composition scope before touching state.
        val networkCallback = SyncOnNetworkAvailableCallback(
            coroutineScope, notes, syncBusyState, accountRepository, account,
            photoProjectStore, photoSpotStore, photoNotebookStore, syncMetadataStore, accountMessageState,
        )
        // The callback fires onAvailable when a default network connects, and also right after
        // registering if one is already up.
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
        // Unregistering a callback that was never registered throws, which is swallowed there.
        UnregisterNetworkCallbackOnDispose(this, connectivityManager, networkCallback)
    }

    // Forces left-to-right layout for the whole app, regardless of the device language.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // Follows the system dark mode on every recomposition. Both schemes set primary,
        // secondary, tertiary, background, surface and their on-colours; all other roles keep
        // Material defaults.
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
        // Text without an explicit colour inside this tree uses the scheme's onBackground, unless
        // a Surface sets another content colour.
        CompositionLocalProvider(LocalContentColor provides colorScheme.onBackground) {
            MaterialTheme(colorScheme = colorScheme) {
                // The drawer shares drawerState with the back handler, the tour step effect and
                // finishTour, so any of them can open or close it.
                ModalNavigationDrawer(
                    drawerState = drawerState,
                    drawerContent = {
                        ModalDrawerSheet(drawerContainerColor = CardColor) {
                            // drawerContent receives the holders so its entries can switch page,
                            // tool, information page or tour directly.
                            drawerContent(
                                coroutineScope, drawerState, pageState, selectedToolState, infoPageState, nestedBackActionState,
                                atlasOpenedFromPlannerState, filterSourceState, fovOpenedFromPlannerState, dofOpenedFromPlannerState,
                                plannerReturnPageState, plannerSectionState, openGearRequestedFromDrawerState, photoSpots, photoSpotStore,
                                tourReturnPageState, tourReturnToolState, tourReturnSectionState, tourStepState, showTourState, tourTargetBoundsState,
                                infoReturnPageState, infoReturnToolState, infoReturnSectionState, activeTourTarget, context,
                            )
                        }
                    },
                ) {
                    // The Box lets the tour spotlight draw over the Scaffold and its footer.
                    Box(modifier = Modifier.fillMaxSize()) {
                        // Content insets are zero because the content applies statusBarsPadding
                        // itself and takes only the bottom padding, for the footer, from the
                        // Scaffold.
                        Scaffold(
                            bottomBar = {
                                PhotoCompanionAppFooter(
                                    currentVersionName, pageState, selectedToolState, backLabel,
                                    tourTargetModifier(activeTourTarget, showTourState, tourTargetBoundsState, "bottom-navigation"),
                                    navigateBackOneLevel, profileSectionState, infoReturnPageState, infoReturnToolState,
                                    infoReturnSectionState, plannerSectionState, infoPageState, nestedBackActionState,
                                    openGearRequestedFromDrawerState,
                                )
                            },
                            containerColor = Background,
                            contentWindowInsets = WindowInsets(0, 0, 0, 0)
                        ) { scaffoldPadding ->
                            PhotoCompanionAppContent(
                                selectedToolState, photoSpots, photoSpotImages, plannerSectionState, coroutineScope, drawerState,
                                atlasReturnSectionState, atlasOpenedFromPlannerState, photoProjectStore, filterSourceState, filterExposureEvState,
                                fovOpenedFromPlannerState, dofOpenedFromPlannerState, openGearRequestedFromDrawerState,
                                photoSpotStore, context, activeTourTarget, showTourState, pendingAtlasSeedState, fovCameraPlanState,
                                dofCameraPlanState, tourTargetBoundsState, registerNestedBackAction, pageState, plannerReturnPageState, notes,
                                notesDraftState, photoNotebookStore, profileSectionState, accountRepository, pickVisualMediaLauncher,
                                syncMetadataStore, infoPageState, companionAccountState, accountBusyState, syncBusyState,
                                firstSyncCompleteState, accountMessageState, scaffoldPadding,
                            )
                        }

                        // Drawn only while the tour runs and the step index is valid.
                        if (showTour && currentTourStep != null) {
                            CompanionTourSpotlight(
                                tourStep,
                                tourTargetBounds,
                                {
                                    // Previous does nothing on the first step, unlike system Back,
                                    // which finishes the tour there.
                                    if (tourStep > 0) {
                                        tourTargetBounds = null
                                        tourStep -= 1
                                    }
                                },
                                {
                                    // Next on the last step finishes the tour; otherwise it clears
                                    // the bounds and advances.
                                    if (tourStep == companionTourSteps.lastIndex) {
                                        finishTour()
                                    } else {
                                        tourTargetBounds = null
                                        tourStep += 1
                                    }
                                },
                                finishTour,
                            )
                        }
                    }
                }
            }
        }
    }
}

// Theme colours: the dark scheme keeps the app's near-black and warm white, the light one warm paper tones.
private val Background = Color(0xFF0E0D0C)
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

// State readers and writers
fun readTitle(title: MutableState<String>): String = title.value
private fun readSubTitle(subTitle: MutableState<String?>): String? = subTitle.value
internal fun readSection(section: MutableState<PlannerSection>): PlannerSection = section.value
private fun readLastTool(state: MutableState<String>): String = state.value
fun readActiveTool(state: MutableState<String>): String = state.value
private fun readSliderValue(state: MutableState<Double?>): Double? = state.value
private fun readSkySection(state: MutableState<PlannerSection>): PlannerSection = state.value
private fun readSkySeed(state: MutableState<AtlasPlanningSeed?>): AtlasPlanningSeed? = state.value
private fun readCameraOpen(state: MutableState<Boolean>): Boolean = state.value
fun setCameraOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readCameraPlan(state: MutableState<CameraPlanState?>): CameraPlanState? = state.value
private fun readDepthOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setDepthOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readDepthPlan(state: MutableState<CameraPlanState?>): CameraPlanState? = state.value
private fun readPendingReturn(state: MutableState<String?>): String? = state.value
private fun readProfileTab(state: MutableState<String>): String = state.value
private fun readReturnTitle(state: MutableState<String>): String = state.value
private fun readReturnSubTitle(state: MutableState<String?>): String? = state.value
private fun readReturnSection(state: MutableState<PlannerSection>): PlannerSection = state.value
private fun readSkyOpen(state: MutableState<Boolean>): Boolean = state.value
fun setSkyOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readBackAction(state: MutableState<(() -> Unit)?>): (() -> Unit)? = state.value
private fun readOpenGearRequested(state: MutableState<Boolean>): Boolean = state.value
private fun setOpenGearRequested(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readSearchQuery(state: MutableState<String>): String = state.value
private fun readTourActive(state: MutableState<Boolean>): Boolean = state.value
private fun setTourActive(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * MutableIntState is read and written through intValue, which avoids boxing the step index.
 */
private fun readTourStep(state: MutableIntState): Int = state.intValue
private fun readTourTargetBounds(state: MutableState<Rect?>): Rect? = state.value
private fun readPreviousTitle(state: MutableState<String>): String = state.value
private fun readPreviousSubTitle(state: MutableState<String?>): String? = state.value
private fun readPreviousSection(state: MutableState<PlannerSection>): PlannerSection = state.value
private fun readAccount(state: MutableState<CompanionAccount?>): CompanionAccount? = state.value
private fun readFlagTwo(state: MutableState<Boolean>): Boolean = state.value
fun setFlagTwo(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readPhotoPath(state: MutableState<String?>): String? = state.value
fun readFlagThree(state: MutableState<Boolean>): Boolean = state.value
fun setFlagThree(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagFour(state: MutableState<Boolean>): Boolean = state.value
fun setFlagFour(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setTitle(state: MutableState<String>, value: String) { state.value = value }
private fun setSubTitle(state: MutableState<String?>, value: String?) { state.value = value }
private fun setSection(state: MutableState<PlannerSection>, value: PlannerSection) { state.value = value }
private fun setPreviousTitle(state: MutableState<String>, value: String) { state.value = value }
private fun setPreviousSubTitle(state: MutableState<String?>, value: String?) { state.value = value }
private fun setPreviousSection(state: MutableState<PlannerSection>, value: PlannerSection) { state.value = value }
private fun setTourStep(state: MutableIntState, value: Int) { state.intValue = value }
private fun setTourTargetBounds(state: MutableState<Rect?>, value: Rect?) { state.value = value }
private fun setPendingReturn(state: MutableState<String?>, value: String?) { state.value = value }
private fun setBackAction(state: MutableState<(() -> Unit)?>, value: (() -> Unit)?) { state.value = value }
private fun setProfileTab(state: MutableState<String>, value: String) { state.value = value }
private fun setCameraPlan(state: MutableState<CameraPlanState?>, value: CameraPlanState?) { state.value = value }
private fun setDepthPlan(state: MutableState<CameraPlanState?>, value: CameraPlanState?) { state.value = value }
private fun setSkySeed(state: MutableState<AtlasPlanningSeed?>, value: AtlasPlanningSeed?) { state.value = value }

// Tour actions
internal fun startTour(
    title: MutableState<String>,
    previousTitle: MutableState<String>,
    subTitle: MutableState<String?>,
    previousSubTitle: MutableState<String?>,
    section: MutableState<PlannerSection>,
    previousSection: MutableState<PlannerSection>,
    tourStep: MutableIntState,
    tourTargetBounds: MutableState<Rect?>,
    tourActive: MutableState<Boolean>
) {
    // Copies page, tool and section into the previous holders before anything moves, so finishTour
    // can restore them. The step effect then moves the app to step 0.
    setPreviousTitle(previousTitle, readTitle(title))
    setPreviousSubTitle(previousSubTitle, readSubTitle(subTitle))
    setPreviousSection(previousSection, readSection(section))
    setTourStep(tourStep, 0)
    // The bounds are dropped so no target from an earlier tour is highlighted before step 0
    // reports.
    setTourTargetBounds(tourTargetBounds, null)
    setTourActive(tourActive, true)
}

fun finishTour(
    preferences: android.content.SharedPreferences,
    scope: CoroutineScope,
    tourActive: MutableState<Boolean>,
    tourTargetBounds: MutableState<Rect?>,
    pendingReturn: MutableState<String?>,
    previousTitle: MutableState<String>,
    title: MutableState<String>,
    previousSubTitle: MutableState<String?>,
    subTitle: MutableState<String?>,
    previousSection: MutableState<PlannerSection>,
    section: MutableState<PlannerSection>,
    openGearRequestedFromDrawer: MutableState<Boolean>,
    backAction: MutableState<(() -> Unit)?>,
    drawerState: DrawerState
) {
    // apply() updates the preferences in memory at once and writes to disk in the background, so
    // the tour does not start by itself on the next launch.
    preferences.edit().putBoolean("companion_tour_completed_v1", true).apply()
    setTourActive(tourActive, false)
    setTourTargetBounds(tourTargetBounds, null)
    // Clearing pendingReturn closes any information page the tour left open.
    setPendingReturn(pendingReturn, null)
    setTitle(title, readPreviousTitle(previousTitle))
    setSubTitle(subTitle, readPreviousSubTitle(previousSubTitle))
    setSection(section, readPreviousSection(previousSection))
    setOpenGearRequested(openGearRequestedFromDrawer, false)
    setBackAction(backAction, null)
    // drawerState.close suspends for its animation, so it is launched. finishTour itself stays
    // non-suspending and can be called from click and Back handlers.
    scope.launch {
        drawerState.close()
    }
}

// Visual helpers
fun reportTourTarget(
    currentTourTarget: String?,
    showTour: MutableState<Boolean>,
    tourTargetBounds: MutableState<Rect?>,
    target: String,
    coordinates: LayoutCoordinates
) {
    // Returns unless the tour is active and this element's key matches the current target, so
    // other elements never overwrite the bounds.
    if (!readTourActive(showTour) || target != currentTourTarget) return
    val bounds = coordinates.boundsInRoot()
    // Writes only when the bounds actually changed, for example while the target scrolls.
    if (readTourTargetBounds(tourTargetBounds) != bounds) {
        setTourTargetBounds(tourTargetBounds, bounds)
    }
}

// Reports the element's bounds whenever it is the active tour target.
fun tourTargetModifier(
    currentTourTarget: String?,
    showTour: MutableState<Boolean>,
    tourTargetBounds: MutableState<Rect?>,
    target: String
): Modifier = Modifier.onGloballyPositioned { coordinates ->
    reportTourTarget(currentTourTarget, showTour, tourTargetBounds, target, coordinates)
}

// Navigation
private fun restoreMenuReturn(
    returnTitle: MutableState<String>,
    title: MutableState<String>,
    returnSubTitle: MutableState<String?>,
    subTitle: MutableState<String?>,
    returnSection: MutableState<PlannerSection>,
    section: MutableState<PlannerSection>,
    pendingReturn: MutableState<String?>,
    backAction: MutableState<(() -> Unit)?>,
    profileTab: MutableState<String>
) {
    // Restores tool and section along with the page, so coming back from an information page
    // opened in the planner returns to the planner and its section.
    setTitle(title, readReturnTitle(returnTitle))
    setSubTitle(subTitle, readReturnSubTitle(returnSubTitle))
    setSection(section, readReturnSection(returnSection))
    // Then it clears the information page and any nested back action, and puts the profile back on
    // its account view.
    setPendingReturn(pendingReturn, null)
    setBackAction(backAction, null)
    setProfileTab(profileTab, "profile")
}

/**
 * Goes back exactly one level per call, in priority order: close the drawer, run a nested back
 * action, leave a profile sub-screen, restore the saved return after an information page or the
 * profile, and otherwise leave the current tool. Each matched case returns at once. lastTool holds
 * where the filter calculator came from, and the sky, camera and depth pairs hold the atlas, FOV
 * and depth-of-field handovers from the planner.
 */
fun navigateBackOneLevel(
    drawerState: DrawerState,
    scope: CoroutineScope,
    backAction: MutableState<(() -> Unit)?>,
    title: MutableState<String>,
    profileTab: MutableState<String>,
    pendingReturn: MutableState<String?>,
    returnTitle: MutableState<String>,
    returnSubTitle: MutableState<String?>,
    subTitle: MutableState<String?>,
    returnSection: MutableState<PlannerSection>,
    section: MutableState<PlannerSection>,
    lastTool: MutableState<String>,
    skyOpen: MutableState<Boolean>,
    skySection: MutableState<PlannerSection>,
    skySeed: MutableState<AtlasPlanningSeed?>,
    cameraOpen: MutableState<Boolean>,
    cameraPlan: MutableState<CameraPlanState?>,
    depthOpen: MutableState<Boolean>,
    depthPlan: MutableState<CameraPlanState?>
) {
    if (drawerState.isOpen) {
        // close suspends for its animation, so it runs in the scope; the rest of Back waits for
        // the next press.
        scope.launch { drawerState.close() }
        return
    }
    // The action is not cleared here. It stays until its screen registers null or a tool switch
    // below resets it.
    val action = readBackAction(backAction)
    if (action != null) {
        action()
        return
    }
    // A profile sub-screen such as "edit" goes back to the account view and stays on Profil.
    if (readTitle(title) == "Profil" && readProfileTab(profileTab) != "profile") {
        setProfileTab(profileTab, "profile")
        return
    }
    // A pending return goes back to the saved menu screen instead of stepping through subtitles;
    // the profile screen goes back to Start, even after a drawer page saved "Profil" there.
    if (readPendingReturn(pendingReturn) == null && readTitle(title) == "Profil") setTitle(returnTitle, "Start")
    // Both cases leave through restoreMenuReturn and return early, so the tool switch below does
    // not run.
    if (readPendingReturn(pendingReturn) != null || readTitle(title) == "Profil") {
        restoreMenuReturn(
            returnTitle,
            title,
            returnSubTitle,
            subTitle,
            returnSection,
            section,
            pendingReturn,
            backAction,
            profileTab
        )
        return
    }
    // Tools opened from the planner go back into it; the same tools opened any other way go to
    // Start. For example, FOV with cameraOpen true returns to the planner's CAMERA section and
    // drops the handed-over plan.
    when (readSubTitle(subTitle)) {
        "Bildwinkel · FOV" -> {
            if (readCameraOpen(cameraOpen)) {
                setSubTitle(subTitle, "Fotoplanung")
                setSection(section, PlannerSection.CAMERA)
                setCameraOpen(cameraOpen, false)
                setCameraPlan(cameraPlan, null)
            } else {
                setSubTitle(subTitle, null)
                setTitle(title, "Start")
            }
        }
        "Schärfentiefe" -> {
            if (readDepthOpen(depthOpen)) {
                setSubTitle(subTitle, "Fotoplanung")
                setSection(section, PlannerSection.CAMERA)
                setDepthOpen(depthOpen, false)
                setDepthPlan(depthPlan, null)
            } else {
                setSubTitle(subTitle, null)
                setTitle(title, "Start")
            }
        }
        "Himmelsatlas" -> {
            // The atlas returns to the section saved when it was opened, not always to CAMERA, and
            // drops its seed.
            if (readSkyOpen(skyOpen)) {
                setSubTitle(subTitle, "Fotoplanung")
                setSection(section, readSkySection(skySection))
                setSkySeed(skySeed, null)
                setSkyOpen(skyOpen, false)
            } else {
                setSubTitle(subTitle, null)
                setTitle(title, "Start")
            }
        }
        "Filterrechner" -> {
            // The filter calculator returns to the meter or the planner by selecting it again; the
            // planner keeps whatever section it had.
            if (readActiveTool(lastTool) == "Fotoplanung" || readActiveTool(lastTool) == "Belichtungsmesser") {
                setSubTitle(subTitle, readActiveTool(lastTool))
            } else {
                setSubTitle(subTitle, null)
                setTitle(title, "Start")
            }
        }
        else -> {
            // Any other tool, or none, goes to Start.
            setSubTitle(subTitle, null)
            setTitle(title, "Start")
        }
    }
    // Cleared after every tool switch, so a back action registered by the tool just left cannot
    // run on the next screen.
    setBackAction(backAction, null)
}

// Opens a tool from a Home tile: "Sonne & Mond" is the planner's SUN section, "Fotoplanung" starts
// on its map; every other tool starts fresh, not as opened from the planner.
internal fun openHomeTool(
    page: MutableState<String>,
    plannerReturnPage: MutableState<String>,
    plannerSection: MutableState<PlannerSection>,
    selectedTool: MutableState<String?>,
    scope: CoroutineScope,
    photoSpots: SnapshotStateList<PhotoSpot>,
    spotStore: PhotoSpotStore,
    pendingAtlasSeed: MutableState<AtlasPlanningSeed?>,
    atlasOpenedFromPlanner: MutableState<Boolean>,
    filterReturnTool: MutableState<String>,
    fovOpenedFromPlanner: MutableState<Boolean>,
    dofOpenedFromPlanner: MutableState<Boolean>,
    tool: String
) {
    // This case reloads the spots and returns before the resets below, so the seed, the
    // opened-from-planner flags and filterReturnTool keep their values.
    if (tool == "Sonne & Mond") {
        plannerReturnPage.value = page.value
        plannerSection.value = PlannerSection.SUN
        selectedTool.value = "Fotoplanung"
        refreshPhotoSpots(scope, photoSpots, spotStore)
        return
    }
    // Fotoplanung records the page it came from and starts on MAP, then continues through the
    // common resets.
    if (tool == "Fotoplanung") {
        plannerReturnPage.value = page.value
        plannerSection.value = PlannerSection.MAP
    }
    // These resets make Back from the new tool end on Start rather than inside the planner;
    // filterReturnTool "Start" does the same for the filter calculator.
    pendingAtlasSeed.value = null
    atlasOpenedFromPlanner.value = false
    filterReturnTool.value = "Start"
    fovOpenedFromPlanner.value = false
    dofOpenedFromPlanner.value = false
    // The Milchstraße tile opens the atlas under its tool title.
    selectedTool.value = if (tool == "Milchstraße") "Himmelsatlas" else tool
}

// Saves the trimmed draft as a note; blank text saves nothing and the draft stays as it is.
internal fun addNote(
    scope: CoroutineScope,
    draft: MutableState<String>,
    notes: SnapshotStateList<String>,
    notebookStore: PhotoNotebookStore
) {
    val body = draft.value.trim()
    if (body.isBlank()) return
    // The draft holder is passed to SaveNoteAndReload as well; addNote itself leaves the draft
    // unchanged.
    scope.launch(block = SaveNoteAndReload(notes, notebookStore, body, draft))
}

// Starts the companion app if it is installed, otherwise opens its download address.
internal fun openCompanionAppLink(context: Context, link: CompanionAppLink) {
    // getLaunchIntentForPackage returns null when the app is not installed or not visible to this
    // app under Android's package visibility rules. runCatching also turns an exception into null.
    val launch = runCatching { context.packageManager.getLaunchIntentForPackage(link.packageName) }.getOrNull()
    // The download link is used both when there is no launch intent and when starting the app
    // throws; a failure to open the link is ignored.
    if (launch == null || runCatching { context.startActivity(launch) }.isFailure) {
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.downloadUrl))) }
    }
}

// Data loading
fun refreshPhotoSpots(
    scope: CoroutineScope,
    photoSpots: SnapshotStateList<PhotoSpot>,
    spotStore: PhotoSpotStore
) {
    // Reads on IO, then runs clear and addAll back to back on the scope's thread without
    // suspending, so no frame shows the list empty.
    scope.launch {
        val loaded = withContext(Dispatchers.IO, LoadPhotoSpotsForRefresh(spotStore))
        photoSpots.clear()
        photoSpots.addAll(loaded)
    }
}

/**
 * The drawer sheet: a scrolling list of entries above a pinned footer line. Each entry delegates
 * to onDrawerItemSelected, onIntroSelected or onLinkSelected, which receive the holders they need
 * to switch page, tool, information page or tour.
 */
@Composable
internal fun drawerContent(scope: CoroutineScope, drawerState: DrawerState, page: MutableState<String>, selectedTool: MutableState<String?>, infoPage: MutableState<String?>, nestedBackAction: MutableState<(() -> Unit)?>, atlasOpenedFromPlanner: MutableState<Boolean>, filterSource: MutableState<String>, fovOpenedFromPlanner: MutableState<Boolean>, dofOpenedFromPlanner: MutableState<Boolean>, plannerReturnPage: MutableState<String>, plannerSection: MutableState<PlannerSection>, openGearRequestedFromDrawer: MutableState<Boolean>, photoSpots: SnapshotStateList<PhotoSpot>, spotStore: PhotoSpotStore, tourReturnPage: MutableState<String>, tourReturnTool: MutableState<String?>, tourReturnSection: MutableState<PlannerSection>, tourStep: MutableIntState, showTour: MutableState<Boolean>, tourTargetBounds: MutableState<Rect?>, infoReturnPage: MutableState<String>, infoReturnTool: MutableState<String?>, infoReturnSection: MutableState<PlannerSection>, activeTourTarget: String?, appContext: Context) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) gives the scrolling list all the height left after the divider and slogan,
        // which stay at the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
        Spacer(Modifier.height(20.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(painter = painterResource(id = R.drawable.untamed_nature_logo), contentDescription = "Untamed Nature Logo", modifier = Modifier.size(48.dp))
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text("UNTAMED NATURE", color = MenuCopper, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
                Text("Photo Companion", color = WarmWhite, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            }

            // The close button. closeDrawer receives the scope because closing the drawer
            // suspends.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(CardRaised)
                    .border(1.dp, BorderColor, RoundedCornerShape(10.dp))
                    .clickable { closeDrawer(scope, drawerState) },
                contentAlignment = Alignment.Center
            ) { Text("×", color = MenuCopper, fontSize = 24.sp) }
        }

        DrawerSectionHeading("PHOTO COMPANION")
        // Each pair is a title and a glyph; the title is what the selection handler receives.
        listOf("Startseite" to "⌂", "Meine Ausrüstung" to "▣").forEach { (title, icon) -> DrawerItem(title, icon) { onDrawerItemSelected(scope, title, drawerState, selectedTool, infoPage, page, nestedBackAction, atlasOpenedFromPlanner, filterSource, fovOpenedFromPlanner, dofOpenedFromPlanner, plannerReturnPage, plannerSection, openGearRequestedFromDrawer, photoSpots, spotStore) } }

        DrawerSectionHeading("HILFE & INFORMATIONEN")
        listOf("Einführung" to "ⓘ", "Update-Informationen" to "↻", "Über UN Photo Companion" to "◎").forEach { (title, icon) ->
            DrawerItem(
                title,
                icon,
                // The introduction entry is a highlight target of the guided tour
                if (title == "Einführung") tourTargetModifier(activeTourTarget, showTour, tourTargetBounds, "drawer-intro") else Modifier
            ) { onIntroSelected(scope, title, drawerState, page, tourReturnPage, selectedTool, tourReturnTool, plannerSection, tourReturnSection, tourStep, showTour, tourTargetBounds, infoReturnPage, infoReturnTool, infoReturnSection, infoPage, nestedBackAction) }
        }

        DrawerSectionHeading("UNTAMED NATURE")
        // CompositionLocals can only be read during composition, so the UriHandler is read here
        // and passed into the click handlers.
        val uriHandler = LocalUriHandler.current
        listOf("Untamed Nature Website" to "↗", "UN Wildlife Shutter Guide" to "◉", "UN Challenge App" to "✦", "YouTube-Kanal" to "▷", "Datenschutzerklärung" to "§").forEach { (title, icon) -> DrawerItem(title, icon) { onLinkSelected(scope, title, uriHandler, drawerState, page, infoReturnPage, selectedTool, infoReturnTool, plannerSection, infoReturnSection, appContext, infoPage, nestedBackAction) } }
        }

        // Outside the scrolling column, so the divider and slogan stay visible at the bottom.
        Divider(modifier = Modifier.padding(horizontal = 18.dp), color = CopperSoft.copy(alpha = 0.7f))
        Text(
            text = "Weniger suchen. Mehr fotografieren.",
            color = SecondaryText,
            fontSize = 12.sp,
            modifier = Modifier.padding(20.dp)
        )
    }
}

/**
 * MenuCopper, CopperSoft and Copper share one value, and CardColor matches DarkSurface.
 */
private val CardRaised = Color(0xFF241B15)
private val BorderColor = Color(0xFF493629)
private val MenuCopper = Color(0xFFC1845F)
private val CopperSoft = Color(0xFFC1845F)
private val WarmWhite = Color(0xFFF2EEE9)
private val SecondaryText = Color(0xFFB8B0A9)

private val CardColor = Color(0xFF151311)
private val Copper = Color(0xFFC1845F)

// Finds the tool with the given title and shows either the notes editor or a "coming soon" placeholder.
@Composable
internal fun ToolPage(
    title: String,
    notes: List<String>,
    noteDraft: String,
    onDraftChange: (String) -> Unit,
    onSaveNote: () -> Unit
) {
    // Null when no entry in tools has this title; the subtitle and glyph then fall back to the
    // defaults below.
    val tool = tools.firstOrNull { it.title == title }

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The Notizen tool shows the same NotesPage as the Notizen page, with the same notes and
        // draft.
        if (title == "Notizen") {
            NotesPage(notes, noteDraft, onDraftChange, onSaveNote)
        } else {
            PageTitle(title, tool?.subtitle ?: "Dein Fotografie-Werkzeug")
            // Every other tool title gets this placeholder card with the tool's glyph.
            Box(
                modifier = Modifier.fillMaxWidth().height(175.dp).clip(RoundedCornerShape(20.dp))
                    .background(Brush.linearGradient(listOf(CardRaised, CardColor))),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(tool?.glyph ?: "✦", color = Copper, fontSize = 38.sp)
                    Spacer(Modifier.height(7.dp))
                    Text("IN VORBEREITUNG", color = Copper, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.6.sp)
                }
            }
            Spacer(Modifier.height(15.dp))
            Text("Dieser Bereich wird gerade für dich vorbereitet.", color = WarmWhite, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(6.dp))
            Text("Bald findest du hier die passenden Informationen und Berechnungen für deine nächste Aufnahme.", color = SecondaryText, fontSize = 13.sp, lineHeight = 20.sp)
        }
    }
}

// Account screens (login, registration, profile editing and the profile view),
// the sync panel and the delete-account dialog.
@Composable
internal fun ProfilePage(
    account: CompanionAccount?,
    screen: String,
    busy: Boolean,
    syncBusy: Boolean,
    syncFirstComplete: Boolean,
    message: String?,
    onScreenChange: (String) -> Unit,
    onSignIn: (String, String) -> Unit,
    onRegister: (String, String, String, String, String) -> Unit,
    onUpdateProfile: (String, String, String) -> Unit,
    onPickPhoto: () -> Unit,
    onSignOut: () -> Unit,
    onDeleteAccount: (String) -> Unit,
    onSync: () -> Unit
) {
    // Keyed on the sub-screen, so typed email and passwords are cleared whenever the profile
    // switches between login, register, edit and view.
    var email by remember(screen) { mutableStateOf("") }
    var password by remember(screen) { mutableStateOf("") }
    var repeatPassword by remember(screen) { mutableStateOf("") }
    // The profile fields are also keyed on the account id, so they refill from the account after
    // sign-in or when the account changes.
    var username by remember(account?.id, screen) {
        mutableStateOf(account?.username.orEmpty())
    }
    var location by remember(account?.id, screen) {
        mutableStateOf(account?.location.orEmpty())
    }
    var about by remember(account?.id, screen) {
        mutableStateOf(account?.about.orEmpty())
    }
    // A validation message from this page; while set, it is shown instead of the caller's message.
    var localMessage by remember(screen) { mutableStateOf<String?>(null) }
    // The dialog flag and the confirmation text reset on every sub-screen change.
    var deleteDialogVisible by remember(screen) { mutableStateOf(false) }
    var deleteConfirmation by remember(screen) { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Any value other than "login", "edit" or "register" shows the account view.
        when (screen) {
            "login" -> {
                PageTitle("Anmelden", "ONLINE-KONTO")
                ProfileHint("Melde dich mit demselben Untamed-Nature-Konto wie in der Challenge-App und auf der Webseite an.")
                Spacer(Modifier.height(16.dp))
                AccountField("E-Mail", email, { email = it }, KeyboardType.Email)
                Spacer(Modifier.height(10.dp))
                AccountField("Passwort", password, { password = it }, KeyboardType.Password, password = true)
                AccountMessage(localMessage ?: message)
                Spacer(Modifier.height(16.dp))
                // Enabled when idle, the email is not blank and any password is typed. The email
                // is trimmed before sending; the password is sent as typed.
                ProfileAction(
                    text = "ANMELDEN",
                    enabled = !busy && email.isNotBlank() && password.length > 0,
                    onClick = { onSignIn(email.trim(), password) }
                )
                Spacer(Modifier.height(10.dp))
                ProfileAction("NEUES KONTO REGISTRIEREN", enabled = !busy, onClick = { onScreenChange("register") })
            }
            "edit" -> {
                PageTitle("Profil bearbeiten", "DEIN PROFIL")
                AccountField("Benutzername", username, { username = it })
                Spacer(Modifier.height(10.dp))
                AccountField("Wohnort (optional)", location, { location = it })
                Spacer(Modifier.height(10.dp))
                AccountField("Über mich (optional)", about, { about = it }, singleLine = false)
                AccountMessage(localMessage ?: message)
                Spacer(Modifier.height(16.dp))
                // The username must not be blank. All three fields are trimmed before
                // onUpdateProfile receives them.
                ProfileAction(
                    text = "PROFIL SPEICHERN",
                    enabled = !busy && username.isNotBlank(),
                    onClick = {
                        localMessage = null
                        onUpdateProfile(username.trim(), location.trim(), about.trim())
                    }
                )
            }
            "register" -> {
                PageTitle("Registrieren", "ONLINE-KONTO")
                ProfileHint("Dein Konto wird zentral gespeichert und kann in der Challenge-App und auf der Webseite verwendet werden.")
                Spacer(Modifier.height(16.dp))
                AccountField("E-Mail", email, { email = it }, KeyboardType.Email)
                Spacer(Modifier.height(10.dp))
                AccountField("Benutzername", username, { username = it })
                Spacer(Modifier.height(10.dp))
                AccountField("Wohnort (optional)", location, { location = it })
                Spacer(Modifier.height(10.dp))
                AccountField("Über mich (optional)", about, { about = it }, singleLine = false)
                Spacer(Modifier.height(10.dp))
                AccountField(
                    "Passwort (mindestens 12 Zeichen)", password, { password = it },
                    KeyboardType.Password,
                    password = true
                )
                Spacer(Modifier.height(10.dp))
                AccountField(
                    "Passwort wiederholen", repeatPassword, { repeatPassword = it },
                    KeyboardType.Password,
                    password = true
                )
                AccountMessage(localMessage ?: message)
                Spacer(Modifier.height(16.dp))
                // Matching passwords are the only check before onRegister; a mismatch shows a
                // local message and sends nothing.
                ProfileAction(
                    text = "ONLINE-KONTO ERSTELLEN",
                    enabled = !busy,
                    onClick = {
                        if (password != repeatPassword) {
                            localMessage = "Die Passwörter stimmen nicht überein."
                        } else {
                            localMessage = null
                            onRegister(email.trim(), password, username.trim(), location.trim(), about.trim())
                        }
                    }
                )
                Spacer(Modifier.height(10.dp))
                ProfileAction("BEREITS REGISTRIERT? ANMELDEN", enabled = !busy, onClick = { onScreenChange("login") })
            }
            else -> {
                PageTitle("Dein Profil", "DEIN UNTAMED-NATURE-KONTO")
                AccountAvatar(account)
                Spacer(Modifier.height(12.dp))
                Text(
                    text = account?.username ?: "Wildlife-Fotograf",
                    modifier = Modifier.fillMaxWidth(),
                    color = WarmWhite,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(5.dp))
                // Checks the admin flag first, then any signed-in account, then falls back to the
                // signed-out label.
                Text(
                    text = when {
                        account?.isAdmin == true -> "Administrator"
                        account != null -> "Online-Konto"
                        else -> "Untamed Nature"
                    },
                    modifier = Modifier.fillMaxWidth(),
                    color = Copper,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(20.dp))
                AccountProfilePanel(
                    account = account,
                    busy = busy,
                    onSignIn = { onScreenChange("login") },
                    onRegister = { onScreenChange("register") },
                    onEdit = { onScreenChange("edit") },
                    onPickPhoto = onPickPhoto,
                    onSignOut = onSignOut,
                    onDeleteAccount = { deleteDialogVisible = true }
                )
                AccountMessage(message)
                // The sync panel appears only for a signed-in account.
                if (account != null) {
                    Spacer(Modifier.height(14.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(18.dp))
                            .background(CardColor)
                            .padding(18.dp)
                    ) {
                        Column {
                            Text("Fotodaten synchronisieren", color = WarmWhite, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(7.dp))
                            Text(
                                "Fotoprojekte, Fotospots, Ausrüstung und Notizen bleiben offline verfügbar und können mit deinem gemeinsamen Konto abgeglichen werden.",
                                color = SecondaryText,
                                fontSize = 13.sp,
                                lineHeight = 19.sp
                            )
                            Spacer(Modifier.height(12.dp))
                            // A running sync takes the label first, then a completed first sync.
                            // The button is disabled while either a sync or an account action
                            // runs.
                            ProfileAction(
                                text = when {
                                    syncBusy -> "SYNCHRONISIERE …"
                                    syncFirstComplete -> "JETZT SYNCHRONISIEREN"
                                    else -> "PLANUNGEN MIT DIESEM KONTO VERBINDEN"
                                },
                                enabled = !syncBusy && !busy,
                                onClick = onSync
                            )
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }

    if (deleteDialogVisible) {
        // While busy, the dialog cannot be dismissed by tapping outside, by Back or by the cancel
        // button.
        AlertDialog(
            onDismissRequest = { if (!busy) deleteDialogVisible = false },
            confirmButton = {
                TextButton(
                    onClick = { onDeleteAccount(deleteConfirmation.trim()) },
                    enabled = !busy && deleteConfirmation.trim() == "LÖSCHEN"
                ) { Text("ENDGÜLTIG LÖSCHEN", color = Color(0xFFFF7456)) }
            },
            dismissButton = {
                TextButton(onClick = { deleteDialogVisible = false }, enabled = !busy) {
                    Text("ABBRECHEN")
                }
            },
            title = { Text("Profil löschen?") },
            text = {
                Column {
                    Text(
                        "Dein Konto und zugehörige serverseitige Daten werden gelöscht. Diese Aktion kann nicht rückgängig gemacht werden.",
                        color = SecondaryText
                    )
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = deleteConfirmation,
                        onValueChange = { deleteConfirmation = it },
                        label = { Text("Zur Bestätigung LÖSCHEN eingeben") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true
                    )
                }
            }
        )
    }
}

/**
 * Shows the account's profile image as a cropped circle, or the logo while it loads and whenever
 * no image is available.
 */
@Composable
internal fun AccountAvatar(account: CompanionAccount?) {
    // Keyed on the image URL: a new URL restarts the load, and the previous bitmap stays shown
    // until the new result is set.
    val avatar by produceState<Bitmap?>(initialValue = null, account?.profileImageUrl) {
        val profileImageUrl = account?.profileImageUrl
        // Profile images are only loaded from the own API host
        value = if (profileImageUrl != null && profileImageUrl.startsWith("https://api.wildpfad.example/")) {
            // Opening and reading the URL blocks, so it runs on the IO dispatcher instead of the
            // main thread.
            // Network or stream errors become null, and so does data decodeStream cannot decode.
            // Either way the logo fallback is used.
            withContext(Dispatchers.IO, DownloadAvatarBitmap(outsideAddress(profileImageUrl)))
        } else {
            // Other or missing URLs go straight to the logo.
            null
        }
    }
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        if (avatar != null) {
            Image(
                bitmap = avatar!!.asImageBitmap(),
                contentDescription = "Profilbild von ${account?.username}",
                modifier = Modifier.size(100.dp).clip(CircleShape).border(2.dp, Copper, CircleShape),
                contentScale = ContentScale.Crop
            )
        } else {
            Image(
                painter = painterResource(R.drawable.untamed_nature_logo),
                contentDescription = "Wildpfad Logo",
                modifier = Modifier.size(100.dp).clip(CircleShape).border(2.dp, Copper, CircleShape),
                contentScale = ContentScale.Crop
            )
        }
    }
}

/**
 * A static changelog page: fixed German texts in cards, with no state.
 */
@Composable
internal fun UpdateHistoryPage() {
    Column(modifier = Modifier.padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Surface(shape = RoundedCornerShape(18.dp), color = CardColor, border = BorderStroke(1.dp, CopperSoft)) {
            Text("Hier siehst du alle Änderungen, die bisher in den Updates enthalten waren.", color = Color.White)
        }
        Surface(shape = RoundedCornerShape(18.dp), color = CardColor, border = BorderStroke(1.dp, CopperSoft)) {
            Text(
                "Die bisherigen Updates von \"Untamed-Nature-Photo-Companion\" ergänzen die Fotoplanung um Kartenfunktionen, erweitern Sonne, Mond und Sternwissen, bieten neue Belichtungs- und Filterwerkzeuge sowie ein digitales Filmlabor für Digitalfotos. Ein verbessertes CPL-Modul berechnet jetzt, wie sich Reflexionen beim Fotografieren entfernen lassen. Zudem wurde der Atlas für bessere Himmelsaufnahmen überarbeitet und die App im Ganzen durch Verbesserungen und stabilere Nutzung ergänzt.",
                color = Color.White
            )
        }
        UpdateFeatureCard(
            "⌖",
            "Fotoplanung, Karte und Fotospots",
            "Plane Fotoprojekte mit Motiv- und Kamerastandort auf der Karte. Suche Orte, speichere Fotospots mit Bildern und verknüpfe sie mit deinen Touren. Sonnen- und Mondstände sowie die Ausrüstung können in die Planung einfließen."
        )
        UpdateFeatureCard(
            "☼",
            "Sonne, Mond und Astrofotografie",
            "Sieh Sonnen- und Monddaten für Ort, Datum und Uhrzeit in den Ansichten Sonne, Mond oder Beides. Der Himmelsatlas bietet einen durchsuchbaren Katalog, eine interaktive Sternkarte mit Vollbild, Zoom und Schwenken sowie das Kopieren astronomischer Koordinaten."
        )
        UpdateFeatureCard(
            "◉",
            "Belichtungsmesser",
            "Nutze die Belichtungsmessung für digitale und analoge Fotografie. Wähle die vorhandene Messmethode, lies Belichtungswerte ab und übernimm passende Angaben in die Fotoplanung."
        )
        UpdateFeatureCard(
            "◎",
            "Schärfentiefe und Bildwinkel",
            "Berechne den Schärfebereich vor und hinter dem Motiv und erkunde den Bildwinkel. Kameraformat, Objektiv und Brennweite aus deiner Ausrüstung können in die Berechnungen einbezogen werden."
        )
        UpdateFeatureCard(
            "◌",
            "ND- und CPL-Filterrechner",
            "Berechne mit ND-Filtern die resultierende Belichtungszeit, auch bei Filterkombinationen. Der CPL-Filter ist ein eigener, drehbarer Filtertyp; seine Vorschau macht die motivabhängige Wirkung anschaulich."
        )
        UpdateFeatureCard(
            "▤",
            "Analogfotografie",
            "Entdecke die vorhandenen Filmprofile und ihre Eigenschaften. Wähle ein eigenes Foto auf dem Gerät, vergleiche Original und digitalen Filmlook mit dem Regler und speichere das Ergebnis als neue Datei."
        )
        UpdateFeatureCard(
            "▣",
            "Ausrüstung, Profil und Notizen",
            "Verwalte Kameras, Objektive, Filmprofile, eingelegte Filme und Zubehör. Das Profil verbindet die App mit deinem Untamed-Nature-Konto; lokale Planungsdaten und Notizen bleiben verfügbar und können mit dem Konto abgeglichen werden."
        )
        UpdateFeatureCard(
            "ⓘ",
            "Einführung und Navigation",
            "Die interaktive Einführung zeigt die wichtigsten Bereiche direkt in der App. Du kannst sie beim ersten Start durchlaufen, überspringen oder später über das Hamburger-Menü erneut öffnen. Home und Zurück führen passend zur aktuellen Navigationsebene."
        )
    }
}

// Depth of field and field of view actions
/** Writes the FOV tool's camera, lens, focal length and orientation into the current project, then opens the planner's camera section. */
internal fun applyFovSelection(
    scope: kotlinx.coroutines.CoroutineScope,
    store: PhotoProjectStore,
    page: androidx.compose.runtime.MutableState<String>,
    plannerReturnPage: androidx.compose.runtime.MutableState<String>,
    plannerSection: androidx.compose.runtime.MutableState<PlannerSection>,
    fovOpenedFromPlanner: androidx.compose.runtime.MutableState<Boolean>,
    fovCameraPlan: androidx.compose.runtime.MutableState<CameraPlanState?>,
    selectedTool: androidx.compose.runtime.MutableState<String?>,
    selection: FovSelection,
) {
    // A non-suspending wrapper. The work runs in the given scope and is cancelled with it, so
    // FieldOfViewScreen can call this from a click.
    scope.launch(block = SaveFovSelectionAndOpenPlanner(store, selection, page, plannerReturnPage, plannerSection, fovOpenedFromPlanner, fovCameraPlan, selectedTool))
}

// Exposure and filter actions

/** Writes the meter's settings as the "Belichtungsmesser:" line of the current project's notes. */
internal fun saveExposureReading(scope: CoroutineScope, context: Context, store: PhotoProjectStore, reading: String) {
    // Launched the same way; the context goes to the closure along with the reading.
    scope.launch(block = SaveExposureToProjectNotes(reading, context, store))
}

/** Saves the filter result into the planning and returns to the tool the calculator came from. */
internal fun applyFilterPlan(
    scope: CoroutineScope,
    context: Context,
    store: PhotoProjectStore,
    filterReturnTool: androidx.compose.runtime.MutableState<String>,
    selectedTool: androidx.compose.runtime.MutableState<String?>,
    result: FilterPlanResult,
) {
    // filterReturnTool and selectedTool go to the closure too, so the return to the originating
    // tool happens inside the coroutine.
    scope.launch(block = SaveFilterPlanAndReturn(context, store, result, filterReturnTool, selectedTool))
}

/** Opens the filter calculator from the planner, without a metered EV; back returns to the planner. */
internal fun openFilterFromPlanner(
    store: PhotoProjectStore,
    filterReturnTool: androidx.compose.runtime.MutableState<String>,
    filterExposureEv: androidx.compose.runtime.MutableState<Double?>,
    selectedTool: androidx.compose.runtime.MutableState<String?>,
) {
    // The return target is set before switching tools, and any EV left from an earlier meter
    // reading is cleared so the calculator starts without one.
    filterReturnTool.value = "Fotoplanung"
    filterExposureEv.value = null
    selectedTool.value = "Filterrechner"
}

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
    // Each spot action launches its closure with the store and the visible lists it touches.
    // savePhotoSpot also passes the context for the picked photo Uris.
    scope.launch(block = SavePhotoSpotAndReload(photoSpots, spotImages, context, spotStore, spot, photos))
}

fun deletePhotoSpot(
    scope: kotlinx.coroutines.CoroutineScope,
    photoSpots: androidx.compose.runtime.snapshots.SnapshotStateList<PhotoSpot>,
    spotImages: androidx.compose.runtime.snapshots.SnapshotStateList<PhotoSpotImage>,
    spotStore: PhotoSpotStore,
    spotId: String,
) {
    // Like savePhotoSpot, deletion hands both lists to its closure: the spots and their images.
    scope.launch(block = DeletePhotoSpotAndReload(photoSpots, spotImages, spotStore, spotId))
}

fun addSpotPhotos(
    scope: kotlinx.coroutines.CoroutineScope,
    spotImages: androidx.compose.runtime.snapshots.SnapshotStateList<PhotoSpotImage>,
    context: Context,
    spotStore: PhotoSpotStore,
    spotId: String,
    uris: List<Uri>,
) {
    // Photo actions receive only the image list, so they cannot change the spot list.
    scope.launch(block = AddSpotPhotosAndReload(uris, spotImages, context, spotStore, spotId))
}

fun deleteSpotPhoto(
    scope: kotlinx.coroutines.CoroutineScope,
    spotImages: androidx.compose.runtime.snapshots.SnapshotStateList<PhotoSpotImage>,
    spotStore: PhotoSpotStore,
    imageId: String,
) {
    scope.launch(block = DeleteSpotPhotoAndReload(spotImages, spotStore, imageId))
}

/** Makes the image the preferred photo of its spot. */
fun updateSpotPhoto(
    scope: kotlinx.coroutines.CoroutineScope,
    spotImages: androidx.compose.runtime.snapshots.SnapshotStateList<PhotoSpotImage>,
    spotStore: PhotoSpotStore,
    imageId: String,
) {
    scope.launch(block = SetPreferredSpotPhotoAndReload(spotImages, spotStore, imageId))
}

// Account actions

// Each action marks its busy flag first and hands the rest to its closure, which runs the
// repository call on IO and writes account, screen and message when it returns.
internal fun signIn(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    message: androidx.compose.runtime.MutableState<String?>,
    repository: UntamedAccountRepository,
    account: androidx.compose.runtime.MutableState<CompanionAccount?>,
    screen: androidx.compose.runtime.MutableState<String>,
    email: String,
    password: String,
) {
    // Busy is set before the launch, so ProfilePage disables its buttons at the next recomposition
    // without waiting for the coroutine to start.
    busy.value = true
    scope.launch(block = SignIn(repository, email, password, account, screen, message, busy))
}

// The arguments come in the order of ProfilePage's onRegister.
internal fun register(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    message: androidx.compose.runtime.MutableState<String?>,
    repository: UntamedAccountRepository,
    account: androidx.compose.runtime.MutableState<CompanionAccount?>,
    screen: androidx.compose.runtime.MutableState<String>,
    email: String,
    password: String,
    username: String,
    location: String,
    about: String,
) {
    busy.value = true
    scope.launch(block = RegisterAccount(repository, email, password, username, location, about, account, screen, message, busy))
}

// Fills ProfilePage's onUpdateProfile slot: it saves username, location and about.
internal fun updateProfile(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    message: androidx.compose.runtime.MutableState<String?>,
    repository: UntamedAccountRepository,
    account: androidx.compose.runtime.MutableState<CompanionAccount?>,
    screen: androidx.compose.runtime.MutableState<String>,
    username: String,
    location: String,
    about: String,
) {
    busy.value = true
    scope.launch(block = UpdateAccountProfile(repository, username, location, about, account, screen, message, busy))
}

// The password is what the delete dialog's field holds; the first-sync flag is reset once the
// service has deleted the account.
internal fun requestAccountDeletion(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    message: androidx.compose.runtime.MutableState<String?>,
    repository: UntamedAccountRepository,
    account: androidx.compose.runtime.MutableState<CompanionAccount?>,
    screen: androidx.compose.runtime.MutableState<String>,
    syncFirstComplete: androidx.compose.runtime.MutableState<Boolean>,
    password: String,
) {
    busy.value = true
    scope.launch(block = RemoveAccountAndSignOut(repository, password, account, screen, syncFirstComplete, message, busy))
}

// Without an account, or while a sync (manual or background) runs, nothing starts.
internal fun syncWithCloud(
    scope: kotlinx.coroutines.CoroutineScope,
    account: androidx.compose.runtime.MutableState<CompanionAccount?>,
    syncBusy: androidx.compose.runtime.MutableState<Boolean>,
    message: androidx.compose.runtime.MutableState<String?>,
    notes: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    repository: UntamedAccountRepository,
    projectStore: PhotoProjectStore,
    spotStore: PhotoSpotStore,
    notebookStore: PhotoNotebookStore,
    syncMetadata: PhotoSyncMetadataStore,
    syncFirstComplete: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The account is read once; the closure keeps working with this value even if the holder
    // changes while the sync runs.
    val currentAccount = account.value ?: return
    if (syncBusy.value) return
    // Set before the launch, so a second tap or the periodic loop sees the flag immediately.
    syncBusy.value = true
    scope.launch(block = SyncWithCloudAndReloadNotes(notes, repository, currentAccount, projectStore, spotStore, notebookStore, syncMetadata, syncFirstComplete, message, syncBusy))
}

// The profile photo picker's result: uploads the picked image and shows the account it returns.
internal suspend fun uploadProfilePhoto(
    repository: UntamedAccountRepository,
    uri: Uri,
    account: androidx.compose.runtime.MutableState<CompanionAccount?>,
    message: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
) = kotlinx.coroutines.coroutineScope {
    // coroutineScope returns only after every coroutine started in it has finished, so the
    // caller's launch lasts for the whole upload.
    UploadProfilePhotoAndUpdate(repository, uri, account, message, busy).invoke(this)
}

// Sky atlas actions
/**
 * Hands a target planned in the sky atlas over to the current project (date, time, place,
 * direction and target) and opens the photo planner on its map.
 */
internal fun planAtlasTarget(
    scope: CoroutineScope,
    projectStore: PhotoProjectStore,
    page: MutableState<String>,
    plannerReturnPage: MutableState<String>,
    plannerSection: MutableState<PlannerSection>,
    atlasPlanningSeed: MutableState<AtlasPlanningSeed?>,
    atlasReturnToPlanner: MutableState<Boolean>,
    selectedTool: MutableState<String?>,
    photoSpots: SnapshotStateList<PhotoSpot>,
    spotStore: PhotoSpotStore,
    target: AstroTarget,
    date: java.time.LocalDate,
    time: java.time.LocalTime,
    zone: java.time.ZoneId,
    latitude: Double,
    longitude: Double,
    position: CelestialPosition,
) {
    // The closure also receives the scope, photoSpots and spotStore, the same inputs
    // refreshPhotoSpots takes.
    scope.launch(block = SaveAtlasTargetAndOpenPlanner(projectStore, target, date, time, latitude, longitude, position, zone, page, plannerReturnPage, plannerSection, atlasPlanningSeed, atlasReturnToPlanner, selectedTool, scope, photoSpots, spotStore))
}

/**
 * Hands the pose taken over in the AR sky camera (place, direction, tilt, date and time) and the
 * target over to the current project and opens the photo planner on its map.
 */
internal fun planArTarget(
    scope: CoroutineScope,
    projectStore: PhotoProjectStore,
    page: MutableState<String>,
    plannerReturnPage: MutableState<String>,
    plannerSection: MutableState<PlannerSection>,
    atlasPlanningSeed: MutableState<AtlasPlanningSeed?>,
    atlasReturnToPlanner: MutableState<Boolean>,
    selectedTool: MutableState<String?>,
    photoSpots: SnapshotStateList<PhotoSpot>,
    spotStore: PhotoSpotStore,
    pose: ArCameraPose,
    target: AstroTarget,
    zone: java.time.ZoneId,
) {
    // The same handover as planAtlasTarget, with the AR pose in place of date, time, place and
    // position.
    scope.launch(block = SaveArTargetAndOpenPlanner(projectStore, target, pose, zone, page, plannerReturnPage, plannerSection, atlasPlanningSeed, atlasReturnToPlanner, selectedTool, scope, photoSpots, spotStore))
}

/*
 * Scaffold content of the app: the photo planner fills the whole area on its own,
 * every other tool or section is shown below the app header in a column.
 */
@Composable
internal fun PhotoCompanionAppContent(
    selectedTool: MutableState<String?>,
    photoSpots: SnapshotStateList<PhotoSpot>,
    spotPhotos: SnapshotStateList<PhotoSpotImage>,
    plannerSection: MutableState<PlannerSection>,
    scope: kotlinx.coroutines.CoroutineScope,
    drawerState: androidx.compose.material3.DrawerState,
    atlasReturnSection: MutableState<PlannerSection>,
    atlasOpenedFromPlanner: MutableState<Boolean>,
    localProjects: PhotoProjectStore,
    filterReturnTool: MutableState<String>,
    filterExposureEv: MutableState<Double?>,
    fovOpenedFromPlanner: MutableState<Boolean>,
    dofOpenedFromPlanner: MutableState<Boolean>,
    openGearRequestedFromDrawer: MutableState<Boolean>,
    localPhotoSpots: PhotoSpotStore,
    context: Context,
    highlightedTourTarget: String?,
    showTour: MutableState<Boolean>,
    pendingAtlasSeed: MutableState<AtlasPlanningSeed?>,
    fovCameraPlan: MutableState<CameraPlanState?>,
    dofCameraPlan: MutableState<CameraPlanState?>,
    tourTargetBounds: MutableState<Rect?>,
    registerNestedBackAction: ((() -> Unit)?) -> Unit,
    page: MutableState<String>,
    plannerReturnPage: MutableState<String>,
    notes: SnapshotStateList<String>,
    draftNote: MutableState<String>,
    localNotes: PhotoNotebookStore,
    profileScreen: MutableState<String>,
    untamedAccountRepository: UntamedAccountRepository,
    profileImagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    syncMetadataStore: PhotoSyncMetadataStore,
    informationTitle: MutableState<String?>,
    companionAccount: MutableState<CompanionAccount?>,
    profileBusy: MutableState<Boolean>,
    cloudSyncRunning: MutableState<Boolean>,
    firstSyncComplete: MutableState<Boolean>,
    profileMessage: MutableState<String?>,
    appPadding: PaddingValues,
) {
    // The lambda is rebuilt when the highlighted target changes, so screens get a fresh one when
    // the tour moves on. tourTargetBounds is read through its state holder each time the lambda runs.
    val tourTarget: (String) -> Modifier = remember(showTour, highlightedTourTarget) {
        TourTargetModifierFunction(highlightedTourTarget, showTour, tourTargetBounds)
    }
    // The planner branch is checked before the information page, so an information page opened
    // while the planner is selected only shows after the tool changes.
    if (selectedTool.value == "Fotoplanung") {
        // The planner fills the screen below the status bar and above the footer, without the app
        // header.
        Box(
            modifier = androidx.compose.ui.Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(bottom = appPadding.calculateBottomPadding()),
            contentAlignment = Alignment.TopStart
        ) {
            val currentSection = plannerSection.value
            // toList() reads the observable lists here, so a change recomposes this branch, and
            // the planner receives plain copies.
            val plannedSpots = photoSpots.toList()
            val plannedSpotPhotos = spotPhotos.toList()
            // Callbacks are remembered with the holders and stores they use as keys, so they keep
            // one identity across recompositions.
            val openSection: (PlannerSection) -> Unit = remember(plannerSection) { { section -> plannerSection.value = section } }
            // The drawer opens through a suspend class launched in the scope, because open()
            // animates.
            val openMenu: () -> Unit = remember(scope, drawerState) { { scope.launch(block = OpenDrawerFromPlannerMenu(drawerState)) } }
            val openAtlas: (
                LocalDate,
                LocalTime,
                ZoneId,
                Double,
                Double,
            ) -> Unit = remember(
                atlasReturnSection,
                plannerSection,
                atlasOpenedFromPlanner,
                scope,
                localProjects,
                selectedTool,
            ) {
                { date, time, zone, latitude, longitude ->
                    openAtlasFromPlanner(
                        scope,
                        plannerSection,
                        atlasReturnSection,
                        atlasOpenedFromPlanner,
                        pendingAtlasSeed,
                        localProjects,
                        selectedTool,
                        date,
                        time,
                        zone,
                        latitude,
                        longitude
                    )
                }
            }
            val openFilter: () -> Unit = remember(filterReturnTool, filterExposureEv, localProjects, selectedTool) {
                { openFilterFromPlanner(localProjects, filterReturnTool, filterExposureEv, selectedTool) }
            }
            // Stores the plan, marks FOV as opened from the planner, then switches tools. Back
            // from FOV reads the flag to return to CAMERA.
            val openFov: (CameraPlanState) -> Unit = remember(fovOpenedFromPlanner, selectedTool) {
                { state ->
                    fovCameraPlan.value = state
                    fovOpenedFromPlanner.value = true
                    selectedTool.value = "Bildwinkel · FOV"
                }
            }
            // The same handover for depth of field, with its own plan and flag.
            val openDof: (CameraPlanState) -> Unit = remember(dofOpenedFromPlanner, selectedTool) {
                { state ->
                    dofCameraPlan.value = state
                    dofOpenedFromPlanner.value = true
                    selectedTool.value = "Schärfentiefe"
                }
            }
            // Read here so a new request from the drawer recomposes the planner with it.
            val openGearRequested = openGearRequestedFromDrawer.value
            val clearOpenGearRequest: () -> Unit = remember(openGearRequestedFromDrawer) { { openGearRequestedFromDrawer.value = false } }
            val saveSpot: (PhotoSpot, List<Uri>) -> Unit = remember(scope, localPhotoSpots, context) {
                { spot, photoUris -> savePhotoSpot(scope, photoSpots, spotPhotos, context, localPhotoSpots, spot, photoUris) }
            }
            val deleteSpot: (String) -> Unit = remember(scope, localPhotoSpots) {
                { spotId -> deletePhotoSpot(scope, photoSpots, spotPhotos, localPhotoSpots, spotId) }
            }
            val addPhotos: (String, List<Uri>) -> Unit = remember(scope, localPhotoSpots, context) {
                { spotId, photoUris -> addSpotPhotos(scope, spotPhotos, context, localPhotoSpots, spotId, photoUris) }
            }
            val deletePhoto: (String) -> Unit = remember(scope, localPhotoSpots) {
                { photoId -> deleteSpotPhoto(scope, spotPhotos, localPhotoSpots, photoId) }
            }
            val updatePhoto: (String) -> Unit = remember(scope, localPhotoSpots) {
                { photoId -> updateSpotPhoto(scope, spotPhotos, localPhotoSpots, photoId) }
            }
            PhotoPlanningScreen(
                currentSection,
                plannedSpots,
                plannedSpotPhotos,
                openSection,
                openMenu,
                openAtlas,
                openFilter,
                openFov,
                openDof,
                localProjects,
                openGearRequested,
                clearOpenGearRequest,
                saveSpot,
                deleteSpot,
                addPhotos,
                deletePhoto,
                updatePhoto,
                highlightedTourTarget,
                PlannerTourTargetReporter(highlightedTourTarget, showTour, tourTargetBounds)
            )
        }
    } else Column(
        modifier = if (selectedTool.value in listOf("Himmelsatlas", "Belichtungsmesser", "Filterrechner", "Bildwinkel · FOV", "Schärfentiefe", "Analog & Film")) Modifier.fillMaxSize()
            .statusBarsPadding()
            .padding(bottom = appPadding.calculateBottomPadding())
        else
            Modifier.fillMaxSize()
            .statusBarsPadding()
            .padding(bottom = appPadding.calculateBottomPadding())
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // Launches OpenDrawerFromHeader in the scope, because opening the drawer suspends for its
        // animation.
        val openDrawer: () -> Unit = remember(scope, drawerState) { { scope.launch(block = OpenDrawerFromHeader(drawerState)) } }
        // The header menu reports bounds only while it is the highlighted target; otherwise it
        // gets a plain Modifier.
        AppHeader(
            drawerState.isOpen,
            openDrawer,
            if (highlightedTourTarget == "header-menu") tourTargetModifier(highlightedTourTarget, showTour, tourTargetBounds, "header-menu") else Modifier
        )

        // The atlas, meter, filter, FOV, depth-of-field and film screens fill the remaining height
        // with weight(1f), so the column scrolls only for the other branches. Order matters: an
        // information page wins over any tool, and a tool wins over the page.
        when {
            informationTitle.value != null -> {
                val title = informationTitle.value!!
                // companionAppLink derives the page's app link from its title, and InformationPage
                // gets it together with the opener.
                val link = companionAppLink(informationTitle.value!!)
                val openInformationLink: (CompanionAppLink) -> Unit = remember(context) {
                    { pendingLink -> openCompanionAppLink(context, pendingLink) }
                }
                InformationPage(title, link, openInformationLink)
            }

            selectedTool.value == "Himmelsatlas" -> {
                val atlasProject = localProjects.currentProject()
                val atlasModifier = Modifier.weight(1f)
                val pendingSeed = pendingAtlasSeed.value
                val atlasContext = localProjects.currentProjectContext()
                // The FOV for the atlas comes from the current project: the planned focal length,
                // or else the lens's minimum, and the sensor width in landscape or the height
                // otherwise. No project context, or no computable FOV, leaves it null.
                val calculatedFov = atlasContext?.let { projectContext ->
                    val project = projectContext.project
                    val focal = project.plannedFocalLengthMm ?: projectContext.lens?.minimumFocalLengthMm
                    val fov = horizontalFieldOfViewDegrees(
                        projectContext.camera?.let { camera ->
                            if (project.orientation == ImageOrientation.LANDSCAPE) camera.sensorWidthMm else camera.sensorHeightMm
                        },
                        focal
                    )
                    fov?.let {
                        CameraPlanState(
                            projectId = project.id,
                            cameraId = project.cameraId,
                            lensId = project.lensId,
                            focalLengthMm = focal,
                            orientation = project.orientation,
                            latitude = project.cameraLatitude,
                            longitude = project.cameraLongitude,
                            azimuthDegrees = project.cameraAzimuthDegrees,
                            tiltDegrees = project.cameraTiltDegrees,
                            fovDegrees = it,
                        )
                    }
                }
                // The flag is read before it is cleared: from the planner, the atlas returns to
                // the saved section, and otherwise to Start. The seed is dropped either way.
                val closeAtlas: () -> Unit = remember(selectedTool, atlasOpenedFromPlanner, plannerSection, atlasReturnSection, page) { {
                    selectedTool.value = if (atlasOpenedFromPlanner.value) "Fotoplanung" else null
                    if (atlasOpenedFromPlanner.value) {
                        plannerSection.value = atlasReturnSection.value
                    } else {
                        page.value = "Start"
                    }
                    pendingAtlasSeed.value = null
                    atlasOpenedFromPlanner.value = false
                } }
                val planTarget: (AstroTarget, LocalDate, LocalTime, ZoneId, Double, Double, CelestialPosition) -> Unit = remember(scope, localProjects, plannerReturnPage, page, plannerSection, atlasOpenedFromPlanner, selectedTool, localPhotoSpots) {
                    { target, date, time, zone, latitude, longitude, position ->
                        planAtlasTarget(
                            scope,
                            localProjects,
                            page,
                            plannerReturnPage,
                            plannerSection,
                            pendingAtlasSeed,
                            atlasOpenedFromPlanner,
                            selectedTool,
                            photoSpots,
                            localPhotoSpots,
                            target,
                            date,
                            time,
                            zone,
                            latitude,
                            longitude,
                            position
                        )
                    }
                }
                val planArTarget: (ArCameraPose, AstroTarget, ZoneId) -> Unit = remember(scope, localProjects, plannerReturnPage, page, plannerSection, atlasOpenedFromPlanner, selectedTool, localPhotoSpots) {
                    { pose, target, zone ->
                        planArTarget(
                            scope,
                            localProjects,
                            page,
                            plannerReturnPage,
                            plannerSection,
                            pendingAtlasSeed,
                            atlasOpenedFromPlanner,
                            selectedTool,
                            photoSpots,
                            localPhotoSpots,
                            pose,
                            target,
                            zone
                        )
                    }
                }
                AstroAtlasScreen(
                    atlasProject,
                    atlasModifier,
                    highlightedTourTarget,
                    tourTarget,
                    pendingSeed,
                    calculatedFov,
                    registerNestedBackAction,
                    closeAtlas,
                    planTarget,
                    planArTarget
                )
            }

            selectedTool.value == "Belichtungsmesser" -> {
                val exposureModifier = Modifier.weight(1f)
                val saveReading: (String) -> Unit = remember(scope, localProjects, context) {
                    { reading -> saveExposureReading(scope, context, localProjects, reading) }
                }
                // From the meter, the calculator gets the metered EV and returns to the meter.
                val openFilterForReading: (Double) -> Unit = remember(filterReturnTool, filterExposureEv, selectedTool) { { ev ->
                    filterReturnTool.value = "Belichtungsmesser"
                    filterExposureEv.value = ev
                    selectedTool.value = "Filterrechner"
                } }
                ExposureMeterScreen(
                    localProjects,
                    saveReading,
                    openFilterForReading,
                    exposureModifier,
                    highlightedTourTarget,
                    tourTarget
                )
            }

            selectedTool.value == "Filterrechner" -> {
                val activeProject = localProjects.currentProject()
                // Null when opened from the planner, because openFilterFromPlanner clears it.
                val reading = filterExposureEv.value
                val filterModifier = Modifier.weight(1f)
                val applyFilter: (FilterPlanResult) -> Unit = remember(scope, localProjects, context, selectedTool, filterReturnTool) {
                    { result -> applyFilterPlan(scope, context, localProjects, filterReturnTool, selectedTool, result) }
                }
                FilterCalculatorScreen(
                    localProjects,
                    activeProject,
                    reading,
                    applyFilter,
                    filterModifier,
                    highlightedTourTarget,
                    tourTarget
                )
            }

            selectedTool.value == "Schärfentiefe" -> {
                Box(modifier = Modifier.weight(1f)) {
                    // The planner's plan wins. Otherwise a plan is built from the current project
                    // without place or direction, and with no project the screen gets null.
                    val depthCameraState = dofCameraPlan.value ?: localProjects.currentProject()?.let { project ->
                        CameraPlanState(
                            projectId = project.id,
                            cameraId = project.cameraId,
                            lensId = project.lensId,
                            focalLengthMm = project.plannedFocalLengthMm,
                            orientation = project.orientation,
                        )
                    }
                    DepthOfFieldScreen(
                        localProjects,
                        depthCameraState,
                        highlightedTourTarget,
                        tourTarget
                    )
                }
            }

            selectedTool.value == "Analog & Film" -> {
                val filmModifier = Modifier.weight(1f)
                // The film screen can register its own back action, which then runs before leaving
                // the tool.
                AnalogFilmScreen(
                    filmModifier,
                    highlightedTourTarget,
                    tourTarget,
                    registerNestedBackAction
                )
            }

            selectedTool.value == "Bildwinkel · FOV" -> {
                // The FOV screen always carries the "fov-screen" key, but it reports bounds only
                // when that is the current target.
                val fovModifier = Modifier.weight(1f).then(tourTargetModifier(highlightedTourTarget, showTour, tourTargetBounds, "fov-screen"))
                Box(modifier = fovModifier) {
                    // The same fallback as depth of field: the handed-over plan, else one built
                    // from the current project, else null.
                    val pendingCameraPlan = fovCameraPlan.value ?: localProjects.currentProject()?.let { project ->
                        CameraPlanState(
                            projectId = project.id,
                            cameraId = project.cameraId,
                            lensId = project.lensId,
                            focalLengthMm = project.plannedFocalLengthMm,
                            orientation = project.orientation,
                        )
                    }
                    val updateFov: (FovSelection) -> Unit = remember(scope, localProjects, plannerReturnPage, page, plannerSection, fovOpenedFromPlanner, selectedTool) {
                        { selection ->
                            applyFovSelection(
                                scope,
                                localProjects,
                                page,
                                plannerReturnPage,
                                plannerSection,
                                fovOpenedFromPlanner,
                                fovCameraPlan,
                                selectedTool,
                                selection
                            )
                        }
                    }
                    FieldOfViewScreen(
                        localProjects,
                        pendingCameraPlan,
                        updateFov
                    )
                }
            }


            // Any other tool title ends on ToolPage, which shows the notes editor for Notizen and
            // a placeholder otherwise.
            selectedTool.value != null -> {
                val toolTitle = selectedTool.value!!
                val toolDraft = draftNote.value
                val updateDraft: (String) -> Unit = remember(draftNote) { { draftNote.value = it } }
                val saveNote: () -> Unit = remember(draftNote, scope, localNotes) { {
                    addNote(scope, draftNote, notes, localNotes)
                } }
                ToolPage(toolTitle, notes, toolDraft, updateDraft, saveNote)
            }

            // Home tiles go through openHomeTool.
            page.value == "Start" -> {
                val openStartTool: (String) -> Unit = remember(plannerReturnPage, page, plannerSection, selectedTool, scope, localPhotoSpots, atlasOpenedFromPlanner, filterReturnTool, fovOpenedFromPlanner, dofOpenedFromPlanner) {
                    { tool ->
                        openHomeTool(
                            page,
                            plannerReturnPage,
                            plannerSection,
                            selectedTool,
                            scope,
                            photoSpots,
                            localPhotoSpots,
                            pendingAtlasSeed,
                            atlasOpenedFromPlanner,
                            filterReturnTool,
                            fovOpenedFromPlanner,
                            dofOpenedFromPlanner,
                            tool
                        )
                    }
                }
                HomePage(highlightedTourTarget, tourTarget, openStartTool)
            }

            page.value == "Planung" -> {
                val planningTools = tools.filter { it.group == "Planung" }
                // Applies openHomeTool's resets inline, but without its Sonne & Mond case.
                val openPlanningTool: (String) -> Unit = remember(plannerReturnPage, page, plannerSection, atlasOpenedFromPlanner, filterReturnTool, fovOpenedFromPlanner, dofOpenedFromPlanner, selectedTool) {
                    { tool ->
                        if (tool == "Fotoplanung") {
                            plannerReturnPage.value = page.value
                            plannerSection.value = PlannerSection.MAP
                        }
                        pendingAtlasSeed.value = null
                        atlasOpenedFromPlanner.value = false
                        filterReturnTool.value = "Start"
                        fovOpenedFromPlanner.value = false
                        dofOpenedFromPlanner.value = false
                        selectedTool.value = if (tool == "Milchstraße") "Himmelsatlas" else tool
                    }
                }
                CategoryPage(
                    "Planung",
                    "Alles für deinen nächsten Fotospot.",
                    planningTools,
                    openPlanningTool
                )
            }

            page.value == "Licht" -> {
                val lightTools = tools.filter { it.group == "Licht" }
                // Sonne & Mond opens the planner at SUN and reloads the spots. Every other tool
                // gets the usual resets, without the MAP start that openHomeTool gives
                // Fotoplanung.
                val openLightTool: (String) -> Unit = remember(plannerReturnPage, page, plannerSection, selectedTool, scope, localPhotoSpots, atlasOpenedFromPlanner, filterReturnTool, fovOpenedFromPlanner, dofOpenedFromPlanner) {
                    { tool ->
                        if (tool == "Sonne & Mond") {
                            plannerReturnPage.value = page.value
                            plannerSection.value = PlannerSection.SUN
                            selectedTool.value = "Fotoplanung"
                            refreshPhotoSpots(scope, photoSpots, localPhotoSpots)
                        } else {
                            pendingAtlasSeed.value = null
                            atlasOpenedFromPlanner.value = false
                            filterReturnTool.value = "Start"
                            fovOpenedFromPlanner.value = false
                            dofOpenedFromPlanner.value = false
                            selectedTool.value = if (tool == "Milchstraße") "Himmelsatlas" else tool
                        }
                    }
                }
                CategoryPage("Licht", "Finde den richtigen Moment für dein Motiv.", lightTools, openLightTool)
            }

            // Uses the same draft and notes as the Notizen tool page.
            page.value == "Notizen" -> {
                val draft = draftNote.value
                val updateNoteDraft: (String) -> Unit = remember(draftNote) { { draftNote.value = it } }
                val saveNote: () -> Unit = remember(draftNote, scope, localNotes) { {
                    addNote(scope, draftNote, notes, localNotes)
                } }
                NotesPage(notes, draft, updateNoteDraft, saveNote)
            }

            page.value == "Profil" -> {
                val currentAccount = companionAccount.value
                val currentProfileScreen = profileScreen.value
                val profileIsBusy = profileBusy.value
                val profileSyncRunning = cloudSyncRunning.value
                val profileFirstSyncComplete = firstSyncComplete.value
                val currentMessage = profileMessage.value
                // Switching sub-screens also clears the shared message, so a sign-in error does
                // not follow the user to the registration form.
                val updateProfileScreen: (String) -> Unit = remember(profileScreen) {
                    {
                        profileScreen.value = it
                        profileMessage.value = null
                    }
                }
                // These callbacks pass the state holders themselves. signIn, register and
                // updateProfile can therefore set the busy flag, message, account and
                // screen directly.
                val submitLogin: (String, String) -> Unit = remember(scope, untamedAccountRepository, profileScreen) {
                    { email, password ->
                        signIn(scope, profileBusy, profileMessage, untamedAccountRepository, companionAccount, profileScreen, email, password)
                    }
                }
                val submitRegistration: (String, String, String, String, String) -> Unit = remember(scope, untamedAccountRepository, profileScreen) {
                    { email, password, username, location, about ->
                        register(scope, profileBusy, profileMessage, untamedAccountRepository, companionAccount, profileScreen, email, password, username, location, about)
                    }
                }
                val submitProfileUpdate: (String, String, String) -> Unit = remember(scope, untamedAccountRepository, profileScreen) {
                    { username, location, about ->
                        updateProfile(scope, profileBusy, profileMessage, untamedAccountRepository, companionAccount, profileScreen, username, location, about)
                    }
                }
                // Restricts the system picker to images; the result goes to the launcher
                // registered in PhotoCompanionApp.
                val openProfileImagePicker: () -> Unit = remember(profileImagePicker) {
                    {  profileImagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }
                }
                // Sign-out is synchronous. Clearing the account changes the account id, which
                // cancels the periodic sync loop and disposes the network callback.
                val logout: () -> Unit = remember(untamedAccountRepository, profileScreen) { {
                    untamedAccountRepository.signOut()
                    companionAccount.value = null
                    profileScreen.value = "profile"
                    profileMessage.value = "Du wurdest abgemeldet."
                } }
                // firstSyncComplete is handed over as well, so account deletion can reset the
                // first-sync flag shown on the profile page.
                val deleteAccount: (String) -> Unit = remember(scope, untamedAccountRepository, profileScreen) {
                    { confirmation ->
                        requestAccountDeletion(scope, profileBusy, profileMessage, untamedAccountRepository, companionAccount, profileScreen, firstSyncComplete, confirmation)
                    }
                }
                val runCloudSync: () -> Unit = remember(scope, untamedAccountRepository, localProjects, localPhotoSpots, localNotes, syncMetadataStore) {
                    {
                        syncWithCloud(
                            scope,
                            companionAccount,
                            cloudSyncRunning,
                            profileMessage,
                            notes,
                            untamedAccountRepository,
                            localProjects,
                            localPhotoSpots,
                            localNotes,
                            syncMetadataStore,
                            firstSyncComplete
                        )
                    }
                }
                // ProfilePage gets plain values, so it recomposes whenever any of them changes,
                // plus callbacks that write the holders.
                ProfilePage(
                    currentAccount,
                    currentProfileScreen,
                    profileIsBusy,
                    profileSyncRunning,
                    profileFirstSyncComplete,
                    currentMessage,
                    updateProfileScreen,
                    submitLogin,
                    submitRegistration,
                    submitProfileUpdate,
                    openProfileImagePicker,
                    logout,
                    deleteAccount,
                    runCloudSync
                )
            }

        }
    }
}
