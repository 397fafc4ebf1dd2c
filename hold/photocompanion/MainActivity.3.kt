package de.lanveria.photocompanion

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val Background = Color(0xFF0E0D0C)

private fun closeDrawer(scope: CoroutineScope, drawerState: DrawerState) {
    scope.launch {
        drawerState.close()
    }
}

private fun onDrawerItemSelected(
    scope: CoroutineScope,
    item: String,
    drawerState: DrawerState,
    subtitle: MutableState<String?>,
    message: MutableState<String?>,
    title: MutableState<String>,
    action: MutableState<(() -> Unit)?>,
    loading: MutableState<Boolean>,
    header: MutableState<String>,
    menuOpen: MutableState<Boolean>,
    dialogShown: MutableState<Boolean>,
    detail: MutableState<String>,
    section: MutableState<PlannerSection>,
    tourVisible: MutableState<Boolean>,
    spots: SnapshotStateList<PhotoSpot>,
    store: PhotoSpotStore
) {
    // The drawer closes in a coroutine, so the state changes below apply at once rather than after
    // the close animation. Unknown items only close the drawer.
    closeDrawer(scope, drawerState)
    when (item) {
        "Startseite" -> {
            setSubtitle(subtitle, null)
            setMessage(message, null)
            setTitle(title, "Start")
            setAction(action, null)
            setLoading(loading, false)
            setHeader(header, "Start")
            setMenuOpen(menuOpen, false)
            setDialogShown(dialogShown, false)
        }
        "Meine Ausrüstung" -> {
            // The title is not changed in this branch, so detail receives the title shown before
            // the selection.
            setDetail(detail, readTitle(title))
            setSection(section, PlannerSection.SPOTS)
            setTourVisible(tourVisible, true)
            setSubtitle(subtitle, "Fotoplanung")
            setMessage(message, null)
            setAction(action, null)
            refreshPhotoSpots(scope, spots, store)
        }
    }
}


private fun onIntroSelected(
    scope: CoroutineScope,
    item: String,
    drawerState: DrawerState,
    title: MutableState<String>,
    tourReturnTitle: MutableState<String>,
    subtitle: MutableState<String?>,
    tourReturnSubtitle: MutableState<String?>,
    section: MutableState<PlannerSection>,
    tourReturnSection: MutableState<PlannerSection>,
    stepIndex: MutableIntState,
    tourActive: MutableState<Boolean>,
    spotlight: MutableState<Rect?>,
    selectedTitle: MutableState<String?>,
    status: MutableState<String?>,
    plannerSection: MutableState<PlannerSection>,
    message: MutableState<String?>,
    action: MutableState<(() -> Unit)?>
) {
    closeDrawer(scope, drawerState)
    if (item == "Einführung") {
        // The tour is given the current title, subtitle and section along with their tourReturn
        // holders, so it can restore the screen when it ends.
        startTour(title, tourReturnTitle, subtitle, tourReturnSubtitle, section, tourReturnSection, stepIndex, tourActive, spotlight)
    } else {
        // Remember the current screen before showing the selected page
        setSelectedTitle(selectedTitle, readTitle(title))
        // Subtitle and section are read before line 105 clears the subtitle, so the saved values
        // are the ones from before the selection.
        setStatus(status, readSubtitle(subtitle))
        setPlannerSection(plannerSection, readSection(section))
        // The selected item's name becomes the message that is shown, and the action is dropped so
        // no stale callback stays attached.
        setMessage(message, item)
        setSubtitle(subtitle, null)
        setAction(action, null)
    }
}

// Opens the privacy page, launches an installed companion app or falls back to its download link
private fun ColumnScope.onLinkSelected(
    scope: CoroutineScope,
    item: String,
    uriHandler: UriHandler,
    drawerState: DrawerState,
    title: MutableState<String>,
    selectedTitle: MutableState<String?>,
    subtitle: MutableState<String?>,
    status: MutableState<String?>,
    section: MutableState<PlannerSection>,
    plannerSection: MutableState<PlannerSection>,
    appContextPlannerSection: Context,
    message: MutableState<String?>,
    action: MutableState<(() -> Unit)?>
) {
    closeDrawer(scope, drawerState)
    // The current title, subtitle and section are saved for every item, even the privacy page or
    // an external app, before any state changes.
    setSelectedTitle(selectedTitle, readTitle(title))
    setStatus(status, readSubtitle(subtitle))
    setPlannerSection(plannerSection, readSection(section))
    val appInfo = companionAppLink(item)
    when {
        // The privacy item is checked before companionAppLink's result, so it opens its page even
        // if a companion entry exists for the same name.
        item == "Datenschutzerklärung" -> uriHandler.openUri("https://www.photo-guide.example/datenschutz.php")
        appInfo != null -> {
            // A missing package or a lookup exception both give null here, so either case falls
            // through to the download link.
            val launch = runCatching {
                appContextPlannerSection.packageManager.getLaunchIntentForPackage(appInfo.packageName)
            }.getOrNull()
            // Reaching this branch means the app was found and started, so any open message is
            // cleared. A failed start takes the download path instead.
            if (launch != null && runCatching { appContextPlannerSection.startActivity(launch) }.isSuccess) {
                setMessage(message, null)
            } else {
                // A failure to open the download link is swallowed, and message, subtitle and
                // action are left as they were.
                runCatching { uriHandler.openUri(appInfo.downloadUrl) }
            }
        }
        else -> {
            setMessage(message, item)
            setSubtitle(subtitle, null)
            setAction(action, null)
        }
    }
}

// Main screen with the tour spotlight drawn on top while the tour runs
@Composable
private fun tourScaffoldContent(
    step: CompanionTourStep?,
    stepIndex: MutableIntState,
    preferences: SharedPreferences,
    tourActive: MutableState<Boolean>,
    title: MutableState<String>,
    subtitle: MutableState<String?>,
    tourReturnTitle: MutableState<String>,
    section: MutableState<PlannerSection>,
    tourReturnSubtitle: MutableState<String?>,
    message: MutableState<String?>,
    tourReturnSection: MutableState<PlannerSection>,
    tourReturnMessage: MutableState<String?>,
    scope: CoroutineScope,
    drawerState: DrawerState,
    bottomBarTitle: String,
    selectedSpotName: MutableState<String?>,
    selectedProjectName: MutableState<String?>,
    searchQuery: MutableState<String?>,
    syncStatus: MutableState<String?>,
    activeProjectName: MutableState<String?>,
    editingSpotName: MutableState<String?>,
    editingProjectName: MutableState<String?>,
    notebookDraft: MutableState<String?>,
    notebookFilter: MutableState<String?>,
    appVersion: String,
    accountLabel: String,
    spotlight: MutableState<Rect?>,
    tourSeen: MutableState<Boolean>,
    accountName: MutableState<String?>,
    signInError: MutableState<String?>,
    syncMessage: MutableState<String?>,
    spots: SnapshotStateList<PhotoSpot>,
    projects: SnapshotStateList<PhotoProject>,
    projectStore: PhotoProjectStore,
    projectError: MutableState<String?>,
    spotStore: PhotoSpotStore,
    context: Context,
    onOpenLink: (String) -> Unit,
    notebookError: MutableState<String?>,
    notebookEntries: SnapshotStateList<PhotoNotebookEntry>,
    notebookStatus: MutableState<String?>,
    notebookStore: PhotoNotebookStore,
    accountRepository: UntamedAccountRepository,
    signInLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    syncMetadataStore: PhotoSyncMetadataStore,
    syncError: MutableState<String?>,
    lastSyncLabel: MutableState<String?>,
    exportStatus: MutableState<String?>,
    importStatus: MutableState<String?>,
    conflictMessage: MutableState<String?>
) {
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            bottomBar = {
                companionBottomBar(
                    bottomBarTitle, drawerState, scope, subtitle, selectedSpotName, title, selectedProjectName,
                    section, searchQuery, message, syncStatus, activeProjectName, editingSpotName,
                    editingProjectName, notebookDraft, notebookFilter, appVersion, accountLabel, tourActive,
                    spotlight, tourSeen, accountName, signInError, syncMessage
                )
            },
            containerColor = Background,
            contentWindowInsets = WindowInsets(0, 0, 0, 0)
        ) { scaffoldPadding ->
            companionScreenContent(
                section, spots, projects, message, scope, drawerState, editingProjectName, editingSpotName,
                projectStore, activeProjectName, projectError, notebookDraft, notebookFilter, tourReturnMessage,
                spotStore, context, accountLabel, tourActive, accountName, signInError, syncMessage, spotlight,
                onOpenLink, subtitle, notebookError, notebookEntries, notebookStatus, notebookStore,
                selectedSpotName, accountRepository, signInLauncher, syncMetadataStore, title, syncError,
                lastSyncLabel, exportStatus, importStatus, conflictMessage, scaffoldPadding
            )
        }

        // The overlay comes after the Scaffold in the Box, so it is drawn over the whole screen.
        // It is shown only while the tour runs and the step is known.
        if (isTourActive(tourActive) && step != null) {
            CompanionTourSpotlight(
                readStepIndex(stepIndex),
                readSpotlight(spotlight),
                {
                    // Going back does nothing on the first step, so the index never drops below 0.
                    if (readStepIndex(stepIndex) > 0) {
                        // The spotlight is cleared before the index moves, so the previous step's
                        // rectangle is not reused for the new step.
                        writeSpotlight(spotlight, null)
                        writeStepIndex(stepIndex, readStepIndex(stepIndex) - 1)
                    }
                },
                {
                    // On the last step, Next ends the tour instead of advancing, so the index
                    // never passes companionTourSteps.lastIndex.
                    if (readStepIndex(stepIndex) == companionTourSteps.lastIndex) {
                        finishTour(
                            preferences, scope, tourActive, spotlight, title, tourReturnTitle, subtitle,
                            tourReturnSubtitle, section, tourReturnSection, message, tourReturnMessage, tourSeen,
                            drawerState
                        )
                    } else {
                        writeSpotlight(spotlight, null)
                        writeStepIndex(stepIndex, readStepIndex(stepIndex) + 1)
                    }
                },
                {
                    // Closing the tour finishes it from any step, with the same cleanup as
                    // completing it.
                    finishTour(
                        preferences, scope, tourActive, spotlight, title, tourReturnTitle, subtitle,
                        tourReturnSubtitle, section, tourReturnSection, message, tourReturnMessage, tourSeen,
                        drawerState
                    )
                }
            )
        }
    }
}
