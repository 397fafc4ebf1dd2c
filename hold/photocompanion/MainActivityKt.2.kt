package de.lanveria.photocompanion

import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// State readers and writers
fun readTitle(title: MutableState<String>): String = title.value
private fun readSubTitle(subTitle: MutableState<String?>): String? = subTitle.value
private fun readSection(section: MutableState<PlannerSection>): PlannerSection = section.value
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
private fun readFlagOne(state: MutableState<Boolean>): Boolean = state.value
private fun setFlagOne(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readSearchQuery(state: MutableState<String>): String = state.value
private fun readTourActive(state: MutableState<Boolean>): Boolean = state.value
private fun setTourActive(state: MutableState<Boolean>, value: Boolean) { state.value = value }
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

// Trigger callbacks
private fun onProfilePhotoPicked(scope: CoroutineScope, flagTwo: MutableState<Boolean>, photoPath: MutableState<String?>, repository: UntamedAccountRepository, account: MutableState<CompanionAccount?>, uri: Uri?) {
    // A null uri changes neither the upload flag nor the photo path.
    if (uri == null) return
    setFlagTwo(flagTwo, true)
    // The old path is cleared before the upload starts.
    setPhotoPath(photoPath, null)
    scope.launch {
        uploadProfilePhoto(repository, uri, account, photoPath, flagTwo)
    }
}

// Tour actions
private fun startTour(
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
    // Saves the current screen so finishTour can bring the user back to it.
    setPreviousTitle(previousTitle, readTitle(title))
    setPreviousSubTitle(previousSubTitle, readSubTitle(subTitle))
    setPreviousSection(previousSection, readSection(section))
    // Each tour starts at step 0, and bounds from an earlier run are dropped.
    setTourStep(tourStep, 0)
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
    flagOne: MutableState<Boolean>,
    backAction: MutableState<(() -> Unit)?>,
    drawerState: DrawerState
) {
    // The completion flag is saved before the state is reset. apply() updates the in-memory value
    // at once and writes to disk in the background. Renaming the key shows the tour again to users
    // who already finished it.
    preferences.edit().putBoolean("companion_tour_completed_v1", true).apply()
    setTourActive(tourActive, false)
    setTourTargetBounds(tourTargetBounds, null)
    setPendingReturn(pendingReturn, null)
    // Restores the screen saved by startTour.
    setTitle(title, readPreviousTitle(previousTitle))
    setSubTitle(subTitle, readPreviousSubTitle(previousSubTitle))
    setSection(section, readPreviousSection(previousSection))
    setFlagOne(flagOne, false)
    setBackAction(backAction, null)
    // DrawerState.close suspends while it animates, so it runs in the scope.
    scope.launch {
        drawerState.close()
    }
}

// Visual helpers
fun reportTourTarget(
    target: String,
    tourActive: MutableState<Boolean>,
    tourTargetBounds: MutableState<Rect?>,
    activeTarget: String?,
    coordinates: LayoutCoordinates
) {
    // Only the element named as the active target reports, and only while the tour runs.
    if (!readTourActive(tourActive) || target != activeTarget) return
    val bounds = coordinates.boundsInRoot()
    // Writing only on change avoids a state write, and the recomposition it triggers, on every
    // layout pass.
    if (readTourTargetBounds(tourTargetBounds) != bounds) {
        setTourTargetBounds(tourTargetBounds, bounds)
    }
}

// Reports the element's bounds whenever it is the active tour target.
fun tourTargetModifier(
    target: String,
    tourActive: MutableState<Boolean>,
    tourTargetBounds: MutableState<Rect?>,
    activeTarget: String?
): Modifier = Modifier.onGloballyPositioned { coordinates ->
    reportTourTarget(target, tourActive, tourTargetBounds, activeTarget, coordinates)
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
    setTitle(title, readReturnTitle(returnTitle))
    setSubTitle(subTitle, readReturnSubTitle(returnSubTitle))
    setSection(section, readReturnSection(returnSection))
    setPendingReturn(pendingReturn, null)
    setBackAction(backAction, null)
    // Leaving the menu screen always resets the profile tab, so the profile next opens on its
    // default tab.
    setProfileTab(profileTab, "profile")
}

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
    // Back handling runs in a fixed order and each step ends the press: an open drawer first, then
    // a stored back action, then the profile sub-tab, then a pending menu return, and only then
    // the subtitle-based steps.
    if (drawerState.isOpen) {
        scope.launch { drawerState.close() }
        return
    }
    val action = readBackAction(backAction)
    if (action != null) {
        // The stored action runs instead of the default handling and is not cleared here; clearing
        // it is left to the action.
        action()
        return
    }
    // On "Profil", a back press from any other tab first returns to the "profile" tab; only the
    // next press leaves the screen.
    if (readTitle(title) == "Profil" && readProfileTab(profileTab) != "profile") {
        setProfileTab(profileTab, "profile")
        return
    }
    // A pending return or the profile screen goes back to the saved menu screen instead of
    // stepping through subtitles.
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
    // These subtitle strings must match exactly the ones set when the tools open, or the press
    // falls through to the "Start" screen.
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
            if (readSkyOpen(skyOpen)) {
                setSubTitle(subTitle, "Fotoplanung")
                // The sky atlas goes back to the section saved in skySection, not always to CAMERA
                // as the other tools do.
                setSection(section, readSkySection(skySection))
                setSkySeed(skySeed, null)
                setSkyOpen(skyOpen, false)
            } else {
                setSubTitle(subTitle, null)
                setTitle(title, "Start")
            }
        }
        "Filterrechner" -> {
            // Only these two tools are valid return targets from the filter calculator. The title
            // is kept, so only the subtitle changes.
            if (readActiveTool(lastTool) == "Fotoplanung" || readActiveTool(lastTool) == "Belichtungsmesser") {
                setSubTitle(subTitle, readActiveTool(lastTool))
            } else {
                setSubTitle(subTitle, null)
                setTitle(title, "Start")
            }
        }
        else -> {
            setSubTitle(subTitle, null)
            setTitle(title, "Start")
        }
    }
    // Reached only by the subtitle-based steps, so no back action is left over from the screen
    // just left.
    setBackAction(backAction, null)
}

// Data loading
fun refreshPhotoSpots(
    scope: CoroutineScope,
    photoSpots: SnapshotStateList<PhotoSpot>,
    spotStore: PhotoSpotStore
) {
    scope.launch {
        // Loading runs on the IO dispatcher. If it throws, the list is left as it was.
        val loaded = withContext(Dispatchers.IO) { loadPhotoSpots(spotStore) }
        // Clear and addAll run with no suspension between them, so the list is swapped in one step
        // and never shown half-filled.
        photoSpots.clear()
        photoSpots.addAll(loaded)
    }
}
