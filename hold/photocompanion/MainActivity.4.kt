package de.lanveria.photocompanion

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

private val SecondaryText = Color(0xFFB8B0A9)

// Footer of the photo companion screen, with the version label and the bottom navigation.
@Composable
private fun PhotoCompanionAppFooter(
    selected: String,
    drawerState: DrawerState,
    scope: CoroutineScope,
    route: MutableState<String>,
    screen: MutableState<String>,
    selectedItem: MutableState<String?>,
    tab: MutableState<String>,
    title: MutableState<String?>,
    selectedId: MutableState<String?>,
    plannerSection: MutableState<PlannerSection>,
    selectedSection: MutableState<PlannerSection>,
    banner: MutableState<String?>,
    menuOpen: MutableState<Boolean>,
    overlay: MutableState<Set<String>>,
    sheetState: MutableState<Set<String>>,
    dialogOpen: MutableState<Set<String>>,
    versionName: String,
    tourKey: String,
    tourVisible: MutableState<Boolean>,
    tourBounds: MutableState<Rect>,
    action: MutableState<(() -> Unit)?>,
    tourStep: MutableState<Int>,
    hint: MutableState<HintDefinition?>,
    hintOpen: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // An 18dp strip with a dark background holds the centred version label.
        Box(Modifier.fillMaxWidth().height(18.dp).background(Color(0xFF171310)), contentAlignment = Alignment.Center) {
            Text("Version $versionName", color = SecondaryText, fontSize = 9.sp, letterSpacing = 0.4.sp)
        }
        // Route and title are read here, so this composable recomposes when either state changes.
        BottomNavigation(
            selected = selected,
            route = routeValue(route),
            title = titleValue(title),
            modifier = tourTargetModifier(tourKey, tourVisible, tourBounds, "bottom-navigation"),
            onAction = remember(drawerState, scope, route, screen, selectedItem, tab, title, selectedId, plannerSection, selectedSection, banner, menuOpen, overlay, sheetState, dialogOpen) {
                {
                    // Remembering the lambda gives BottomNavigation the same callback across
                    // recompositions. A new one is built only when one of the listed keys changes.
                    PhotoCompanionAppOpenAction(
                        drawerState,
                        scope,
                        action,
                        route,
                        screen,
                        selectedItem,
                        tab,
                        selectedId,
                        title,
                        selectedSection,
                        plannerSection,
                        banner,
                        menuOpen,
                        overlay,
                        tourStep,
                        sheetState,
                        hint,
                        dialogOpen,
                        hintOpen,
                    )
                }
            },
            onNavigate = remember(tab, selectedId, selectedSection, plannerSection, screen, route, title, selectedItem, menuOpen) {
                { destination: String ->
                    if (destination == "Profil") {
                        // Only the "Profil" destination resets the tab, the selection and the
                        // planner section and switches the screen to "profile". The steps below it
                        // run for every destination.
                        setTab(tab, "Start")
                        setSelectedId(selectedId, null)
                        // The selected section is reset to whatever the planner section currently
                        // holds, not to a fixed section.
                        setSelectedSection(selectedSection, plannerSectionValue(plannerSection))
                        setScreen(screen, "profile")
                    }
                    // The route is set after any profile reset. Title, selected item and pending
                    // action are then cleared, so nothing from the previous destination is carried
                    // over.
                    setRoute(route, destination)
                    setTitle(title, null)
                    setSelectedItem(selectedItem, null)
                    setAction(action, null)
                    setMenuOpen(menuOpen, false)
                }
            },
        )
    }
}
