package de.lanveria.photocompanion

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    showPlanningInfo: MutableState<Boolean>,
    localPhotoSpots: PhotoSpotStore,
    context: Context,
    highlightedTourTarget: String?,
    tourState: MutableState<Boolean>,
    pendingAtlasSeed: MutableState<AtlasPlanningSeed?>,
    fovCameraPlan: MutableState<CameraPlanState?>,
    dofCameraPlan: MutableState<CameraPlanState?>,
    tourTargets: MutableState<Rect?>,
    startTour: ((() -> Unit)?) -> Unit,
    selectedSection: MutableState<String>,
    toolReturnSection: MutableState<String>,
    notes: SnapshotStateList<String>,
    draftNote: MutableState<String>,
    localNotes: PhotoNotebookStore,
    profileScreen: MutableState<String>,
    untamedAccountRepository: UntamedAccountRepository,
    profileImagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    localSyncState: PhotoSyncMetadataStore,
    informationTitle: MutableState<String?>,
    companionAccount: MutableState<CompanionAccount?>,
    profileBusy: MutableState<Boolean>,
    cloudSyncRunning: MutableState<Boolean>,
    localChangesPending: MutableState<Boolean>,
    profileMessage: MutableState<String?>,
    appPadding: PaddingValues,
) {
    // The lambda is rebuilt when the highlighted target changes, so screens get a fresh one when
    // the tour moves on. tourTargets is read through its state holder each time the lambda runs.
    val tourTarget: (String) -> Modifier = remember(tourState, highlightedTourTarget) {
        MainActivityPhotoCompanionAppClosure13x2x1x1x2x2x18x1(highlightedTourTarget, tourState, tourTargets)
    }
    // The photo planner fills the whole area without the app header, and every other page goes
    // into the Column below. The tools listed in that Column's modifier get a fixed-height column
    // because they fill the rest with Modifier.weight(1f). Everything else scrolls vertically.
    if (selectedTool.value == "Fotoplanung") {
        Box(
            modifier = androidx.compose.ui.Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(bottom = appPadding.calculateBottomPadding()),
            contentAlignment = Alignment.TopStart
        ) {
            // Reading the value here recomposes the planner box on every section change.
            val currentSection = plannerSection.value
            // toList hands the planner plain list copies. Reading the snapshot lists here still
            // recomposes this scope when spots or photos are added or removed.
            val plannedSpots = photoSpots.toList()
            val plannedSpotPhotos = spotPhotos.toList()
            // This is keyed on the state holder, not its value, so the callback stays the same
            // instance across section changes.
            val openSection: (PlannerSection) -> Unit = remember(plannerSection) { { section -> plannerSection.value = section } }
            // drawerState.open() is a suspend call that runs while the drawer animates, so it has
            // to be launched in scope.
            val openMenu: () -> Unit = remember(scope, drawerState) { { scope.launch { drawerState.open() } } }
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
            // The camera plan, the return flag and the tool switch are written in one callback.
            // The FOV branch then shows the planner's plan instead of one rebuilt from the current
            // project. The flag is passed to applyFovSelection when a selection is made.
            val openFov: (CameraPlanState) -> Unit = remember(fovOpenedFromPlanner, selectedTool) {
                { state ->
                    fovCameraPlan.value = state
                    fovOpenedFromPlanner.value = true
                    // Tool names are compared as plain strings in the branches below and in the
                    // Column modifier. This value must match them exactly, including the middle
                    // dot.
                    selectedTool.value = "Bildwinkel · FOV"
                }
            }
            val openDof: (CameraPlanState) -> Unit = remember(dofOpenedFromPlanner, selectedTool) {
                { state ->
                    dofCameraPlan.value = state
                    dofOpenedFromPlanner.value = true
                    // Must match the "Schärfentiefe" branch and the non-scrolling list exactly.
                    selectedTool.value = "Schärfentiefe"
                }
            }
            // The flag is read here so the planner recomposes when it changes. Closing only sets
            // it to false.
            val planningInfoVisible = showPlanningInfo.value
            val closePlanningInfo: () -> Unit = remember(showPlanningInfo) { { showPlanningInfo.value = false } }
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
                planningInfoVisible,
                closePlanningInfo,
                saveSpot,
                deleteSpot,
                addPhotos,
                deletePhoto,
                updatePhoto,
                highlightedTourTarget,
                { target, detail -> reportTourTarget(highlightedTourTarget, tourState, tourTargets, target, detail) }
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

        // This is the same drawer callback as in the planner; the header needs it because this
        // branch has no planner menu.
        val openDrawer: () -> Unit = remember(scope, drawerState) { { scope.launch(block = MainActivityPhotoCompanionAppClosure13x2x1x1x2x2x1x1x1(drawerState)) } }
        // The header gets the tour modifier only while "header-menu" is highlighted, and a plain
        // Modifier otherwise.
        AppHeader(
            drawerState.isOpen,
            openDrawer,
            if (highlightedTourTarget == "header-menu") tourTargetModifier(highlightedTourTarget, tourState, tourTargets, "header-menu") else Modifier
        )

        // Branch order sets precedence. An open information page hides every tool and section, and
        // a selected tool hides the sections. The named tools must stay above the
        // `selectedTool.value != null` catch-all, or it would take them and show a generic
        // ToolPage.
        when {
            informationTitle.value != null -> {
                // The branch condition checked this value just before, within the same
                // composition.
                val title = informationTitle.value!!
                val link = companionAppLink(informationTitle.value!!)
                val openInformationLink: (CompanionAppLink) -> Unit = remember(context) {
                    { pendingLink -> openCompanionAppLink(context, pendingLink) }
                }
                InformationPage(title, link, openInformationLink)
            }

            selectedTool.value == "Himmelsatlas" -> {
                val atlasProject = localProjects.currentProject()
                // weight(1f) gives the atlas the height left under the header. This relies on
                // "Himmelsatlas" being in the non-scrolling list of the Column modifier.
                val atlasModifier = Modifier.weight(1f)
                val pendingSeed = pendingAtlasSeed.value
                val atlasContext = localProjects.currentProjectContext()
                // This is null when there is no current project context or
                // horizontalFieldOfViewDegrees returns null. The remaining CameraPlanState fields
                // are copied from the project.
                val calculatedFov = atlasContext?.let { projectContext ->
                    val project = projectContext.project
                    // Without a planned focal length, the lens's minimum focal length is used. If
                    // both are missing, or the project has no camera, horizontalFieldOfViewDegrees
                    // gets a null argument.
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
                // atlasOpenedFromPlanner is read twice before it is cleared at the end. Clearing
                // it first would always send the user to "Start". Leaving the atlas also clears
                // the seed and the flag, so a later opening from elsewhere neither starts from an
                // old planner seed nor returns into the planner.
                val closeAtlas: () -> Unit = remember(selectedTool, atlasOpenedFromPlanner, plannerSection, atlasReturnSection, selectedSection) { {
                    selectedTool.value = if (atlasOpenedFromPlanner.value) "Fotoplanung" else null
                    if (atlasOpenedFromPlanner.value) {
                        plannerSection.value = atlasReturnSection.value
                    } else {
                        selectedSection.value = "Start"
                    }
                    pendingAtlasSeed.value = null
                    atlasOpenedFromPlanner.value = false
                } }
                val planTarget: (AstroTarget, LocalDate, LocalTime, ZoneId, Double, Double, CelestialPosition) -> Unit = remember(scope, localProjects, toolReturnSection, selectedSection, plannerSection, atlasOpenedFromPlanner, selectedTool, localPhotoSpots) {
                    { target, date, time, zone, latitude, longitude, position ->
                        planAtlasTarget(
                            scope,
                            localProjects,
                            selectedSection,
                            toolReturnSection,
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
                val planArTarget: (ArCameraPose, AstroTarget, ZoneId) -> Unit = remember(scope, localProjects, toolReturnSection, selectedSection, plannerSection, atlasOpenedFromPlanner, selectedTool, localPhotoSpots) {
                    { pose, target, zone ->
                        planArTarget(
                            scope,
                            localProjects,
                            selectedSection,
                            toolReturnSection,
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
                    startTour,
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
                // The filter calculator reads this EV from filterExposureEv. Through
                // filterReturnTool it goes back to the exposure meter rather than "Start".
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
                    // This uses the same fallback as the FOV tool: the planner's plan, else one
                    // built from the current project, else null.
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
                AnalogFilmScreen(
                    filmModifier,
                    highlightedTourTarget,
                    tourTarget,
                    startTour
                )
            }

            selectedTool.value == "Bildwinkel · FOV" -> {
                // Unlike the header, the FOV screen always carries the "fov-screen" tour modifier,
                // whether or not that target is highlighted.
                val fovModifier = Modifier.weight(1f).then(tourTargetModifier(highlightedTourTarget, tourState, tourTargets, "fov-screen"))
                Box(modifier = fovModifier) {
                    // A plan handed over by the planner takes priority. Otherwise one is built
                    // from the current project, without position, azimuth or tilt. It is null when
                    // there is no current project.
                    val pendingCameraPlan = fovCameraPlan.value ?: localProjects.currentProject()?.let { project ->
                        CameraPlanState(
                            projectId = project.id,
                            cameraId = project.cameraId,
                            lensId = project.lensId,
                            focalLengthMm = project.plannedFocalLengthMm,
                            orientation = project.orientation,
                        )
                    }
                    val updateFov: (FovSelection) -> Unit = remember(scope, localProjects, toolReturnSection, selectedSection, plannerSection, fovOpenedFromPlanner, selectedTool) {
                        { selection ->
                            applyFovSelection(
                                scope,
                                localProjects,
                                selectedSection,
                                toolReturnSection,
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


            // This is the catch-all for every other tool name. It shows a generic ToolPage with
            // the shared note draft and saves through addNote, like the notes section.
            selectedTool.value != null -> {
                val toolSection = selectedTool.value!!
                val toolDraft = draftNote.value
                val updateDraft: (String) -> Unit = remember(draftNote) { { draftNote.value = it } }
                val saveNote: () -> Unit = remember(draftNote, scope, localNotes) { {
                    addNote(scope, draftNote, notes, localNotes)
                } }
                ToolPage(toolSection, notes, toolDraft, updateDraft, saveNote)
            }

            // Sections are shown only when no information page is open and no tool is selected.
            selectedSection.value == "Start" -> {
                val openStartTool: (String) -> Unit = remember(toolReturnSection, selectedSection, plannerSection, selectedTool, scope, localPhotoSpots, atlasOpenedFromPlanner, filterReturnTool, fovOpenedFromPlanner, dofOpenedFromPlanner) {
                    { tool ->
                        openHomeTool(
                            selectedSection,
                            toolReturnSection,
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

            selectedSection.value == "Planung" -> {
                // Each category page lists only the tools whose group matches its own name.
                val planningTools = tools.filter { it.group == "Planung" }
                val openPlanningTool: (String) -> Unit = remember(toolReturnSection, selectedSection, plannerSection, atlasOpenedFromPlanner, filterReturnTool, fovOpenedFromPlanner, dofOpenedFromPlanner, selectedTool) {
                    { tool ->
                        if (tool == "Fotoplanung") {
                            toolReturnSection.value = selectedSection.value
                            plannerSection.value = PlannerSection.MAP
                        }
                        pendingAtlasSeed.value = null
                        atlasOpenedFromPlanner.value = false
                        filterReturnTool.value = "Start"
                        fovOpenedFromPlanner.value = false
                        dofOpenedFromPlanner.value = false
                        // "Milchstraße" has no branch of its own and opens the Himmelsatlas
                        // branch. Any name without a matching branch falls through to the generic
                        // ToolPage.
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

            selectedSection.value == "Licht" -> {
                val lightTools = tools.filter { it.group == "Licht" }
                val openLightTool: (String) -> Unit = remember(toolReturnSection, selectedSection, plannerSection, selectedTool, scope, localPhotoSpots, atlasOpenedFromPlanner, filterReturnTool, fovOpenedFromPlanner, dofOpenedFromPlanner) {
                    { tool ->
                        if (tool == "Sonne & Mond") {
                            toolReturnSection.value = selectedSection.value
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

            selectedSection.value == "Notizen" -> {
                val draft = draftNote.value
                val updateNoteDraft: (String) -> Unit = remember(draftNote) { { draftNote.value = it } }
                val addNoteAgain: () -> Unit = remember(draftNote, scope, localNotes) { {
                    addNote(scope, draftNote, notes, localNotes)
                } }
                NotesPage(notes, draft, updateNoteDraft, addNoteAgain)
            }

            selectedSection.value == "Profil" -> {
                val currentAccount = companionAccount.value
                val currentProfileScreen = profileScreen.value
                val profileIsBusy = profileBusy.value
                val profileSyncRunning = cloudSyncRunning.value
                val profileHasPending = localChangesPending.value
                val currentMessage = profileMessage.value
                // Switching profile screens clears the message, so text from the previous screen
                // does not appear on the new one.
                val updateProfileScreen: (String) -> Unit = remember(profileScreen) {
                    {
                        profileScreen.value = it
                        profileMessage.value = null
                    }
                }
                // These callbacks pass the state holders themselves. signIn, register and
                // requestPasswordReset can therefore set the busy flag, message, account and
                // screen directly.
                val submitLogin: (String, String) -> Unit = remember(scope, untamedAccountRepository, profileScreen) {
                    { email, password ->
                        signIn(scope, profileBusy, profileMessage, untamedAccountRepository, companionAccount, profileScreen, email, password)
                    }
                }
                val submitRegistration: (String, String, String, String, String) -> Unit = remember(scope, untamedAccountRepository, profileScreen) {
                    { firstName, lastName, email, password, passwordRepeat ->
                        register(scope, profileBusy, profileMessage, untamedAccountRepository, companionAccount, profileScreen, firstName, lastName, email, password, passwordRepeat)
                    }
                }
                val submitProfileUpdate: (String, String, String) -> Unit = remember(scope, untamedAccountRepository, profileScreen) {
                    { firstName, lastName, email ->
                        requestPasswordReset(scope, profileBusy, profileMessage, untamedAccountRepository, companionAccount, profileScreen, firstName, lastName, email)
                    }
                }
                // ImageOnly limits the picker to images. The chosen Uri arrives in the launcher's
                // result callback, not here.
                val openProfileImagePicker: () -> Unit = remember(profileImagePicker) {
                    {  profileImagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }
                }
                // Sign-out is called directly, not launched in scope. Afterwards the account is
                // cleared and the profile screen shows a sign-out notice.
                val logout: () -> Unit = remember(untamedAccountRepository, profileScreen) { {
                    untamedAccountRepository.signOut()
                    companionAccount.value = null
                    profileScreen.value = "profile"
                    profileMessage.value = "Du wurdest abgemeldet."
                } }
                // localChangesPending is handed over as well, so account deletion can update the
                // pending-changes flag shown on the profile page.
                val openProfileDeletion: (String) -> Unit = remember(scope, untamedAccountRepository, profileScreen) {
                    { text ->
                        requestAccountDeletion(scope, profileBusy, profileMessage, untamedAccountRepository, companionAccount, profileScreen, localChangesPending, text)
                    }
                }
                // Sync gets the account holder, the running flag and all local stores. The notes
                // list is passed too, so it can be updated alongside localNotes.
                val runCloudSync: () -> Unit = remember(scope, untamedAccountRepository, localProjects, localPhotoSpots, localNotes, localSyncState) {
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
                            localSyncState,
                            localChangesPending
                        )
                    }
                }
                ProfilePage(
                    currentAccount,
                    currentProfileScreen,
                    profileIsBusy,
                    profileSyncRunning,
                    profileHasPending,
                    currentMessage,
                    updateProfileScreen,
                    submitLogin,
                    submitRegistration,
                    submitProfileUpdate,
                    openProfileImagePicker,
                    logout,
                    openProfileDeletion,
                    runCloudSync
                )
            }

        }
    }
}
