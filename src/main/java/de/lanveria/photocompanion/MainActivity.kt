/*
 * Runs MainActivity and defines the app's shared Compose pieces: palette, tool list, tour steps,
 * home grid, category, notes, account and information pages, and the bottom navigation. Drawer and
 * navigation handlers write into MutableState holders that the caller owns. Before switching
 * screens they copy the current title, subtitle and planner section into separate holders. The
 * guided tour reads companionTourSteps by index, filters the measured target bounds, dims the
 * screen around a cut-out and places the step card above or below the target. fetchCompanionUpdate
 * reads a JSON manifest on the IO dispatcher and returns an offer only when every check passes.
 */
package de.lanveria.photocompanion

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.DrawerState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sets the window's bar colours and installs PhotoCompanionApp as the whole Compose content.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The bar colours are assigned before setContent runs. rgb(16, 14, 12) is a near-black
        // close to, but not identical with, the Background colour used inside Compose.
        window.statusBarColor = android.graphics.Color.rgb(16, 14, 12)
        window.navigationBarColor = android.graphics.Color.rgb(16, 14, 12)

        setContent {
            PhotoCompanionApp()
        }
    }
}

/**
 * Address of the JSON manifest that fetchCompanionUpdate reads. It is passed through
 * outsideAddress before the connection is opened.
 */
private const val PHOTO_COMPANION_UPDATE_URL = "https://www.companion-vendor.example/photo-companion-update.php"

// Dark palette: near-black background, warm dark cards, copper accent.
private val Background = Color(0xFF0E0D0C)
private val CardColor = Color(0xFF151311)
private val CardRaised = Color(0xFF241B15)
/**
 * MenuCopper, Copper and CopperSoft hold the same colour value but are separate constants. Each
 * use site (drawer headings, general accents, tinted dividers and circles) can therefore be
 * retuned on its own.
 */
private val MenuCopper = Color(0xFFC1845F)
private val Copper = Color(0xFFC1845F)
private val CopperSoft = Color(0xFFC1845F)
private val WarmWhite = Color(0xFFF2EEE9)
private val SecondaryText = Color(0xFFB8B0A9)
private val BorderColor = Color(0xFF493629)
/**
 * Tour steps are shown in list order, and a step's index in this list is its tour position. target
 * is the key that screens compare against tourTarget; HomePage, for example, decorates its heading
 * only while tourTarget is "home-tools-heading". The 13 steps produce 13 progress symbols. Only
 * the last step has finalStep, which changes the card's labels and hides the dots and the skip
 * link. Several steps share a target, such as the two that use "header-menu".
 */
internal val companionTourSteps = listOf(
    CompanionTourStep("Deine Werkzeuge", "Tippe eine Kachel an, um ein Fotowerkzeug zu öffnen.", target = "home-tools-heading"),
    CompanionTourStep("Fotoplanung und Karte", "Lege Motiv und Kamerastandort fest. Auf der Karte planst du den Bildausschnitt und erreichst weitere Planungsbereiche.", tool = "Fotoplanung", target = "planner-map"),
    CompanionTourStep("Fotospots", "Speichere Fotospots und rufe sie später für deine nächste Tour wieder auf.", tool = "Fotoplanung", section = PlannerSection.SPOTS, target = "planner-spots"),
    CompanionTourStep("Sonne, Mond und Astro", "Wechsle in der Lichtplanung zwischen Sonne, Mond und gemeinsamer Ansicht. Datum, Uhrzeit und Standort lassen sich anpassen.", tool = "Fotoplanung", section = PlannerSection.SUN, target = "planner-sun"),
    CompanionTourStep("Sternkarten und Himmelsatlas", "Tippe eine Motivkarte an, um die Sternkarte zu öffnen. Dort kannst du den Himmel vergrößern und verschieben.", tool = "Himmelsatlas", target = "atlas-featured"),
    CompanionTourStep("Belichtungsmesser", "Hier siehst du die Live-Kameravorschau für die Lichtmessung. Die Vorschau bleibt interaktiv und unverändert.", tool = "Belichtungsmesser", target = "exposure-preview"),
    CompanionTourStep("ND- und CPL-Filter", "Wähle hier ND-Filter und den drehbaren CPL-Polfilter für deine Belichtungsplanung.", tool = "Filterrechner", target = "filter-controls"),
    CompanionTourStep("Schärfentiefe und Bildwinkel", "Die Grafik zeigt, welcher Bereich vor und hinter deinem Fokuspunkt scharf erscheint. Den Bildwinkel-Rechner findest du ebenfalls in der Planung.", tool = "Schärfentiefe", target = "dof-diagram"),
    CompanionTourStep("Analogfotografie", "Wähle einen Film, um das ausführliche Profil und den digitalen Filmlook zu öffnen.", tool = "Analog & Film", target = "analog-film"),
    CompanionTourStep("Meine Ausrüstung", "Verwalte Kamera, Objektive, Filme und Zubehör hier. Gespeicherte Ausrüstung kann in der Planung und den Rechnern verwendet werden.", tool = "Fotoplanung", section = PlannerSection.SPOTS, target = "planner-gear", openGear = true),
    CompanionTourStep("Menü, Profil und Einführung", "Dein Profil erreichst du dauerhaft unten rechts. Im Hamburger-Menü findest du deine Ausrüstung und kannst die Einführung erneut starten.", target = "header-menu"),
    CompanionTourStep("Navigation in der App", "Unten wechselst du zwischen Planung, Licht und Notizen. Links führt dich Home oder Zurück je nach Ebene zum passenden Ziel.", target = "bottom-navigation"),
    CompanionTourStep("Viel Freude beim Fotografieren!", "Das war der Überblick. Du kannst die Einführung jederzeit über das Hamburger-Menü erneut öffnen.", target = "header-menu", finalStep = true)
)
/**
 * The eight home tiles, in display order. title also serves as the identifier passed to onTool and
 * compared in HomePage and ToolTile, so renaming a title changes behaviour, not just the label.
 * tools.size feeds the "8 TOOLS" badge. chunked(columns) splits the list into rows: three columns
 * give rows of 3, 3 and 2.
 */
internal val tools = listOf(
    Tool("Fotoplanung", "Motiv & Standort", "⌖", "Planung", R.drawable.tile_swan),
    Tool("Sonne & Mond", "Auf- und Untergang", "☼", "Licht", R.drawable.tile_glow_moon),
    Tool("Milchstraße", "Nachtfotografie", "✦", "Licht", R.drawable.tile_milkyway_user),
    Tool("Belichtungsmesser", "Licht gezielt lesen", "◉", "Planung", R.drawable.tile_gosling),
    Tool("Filterrechner", "ND & Langzeitbelichtung", "◌", "Planung", R.drawable.tile_filter_long_exposure),
    Tool("Bildwinkel · FOV", "Brennweite verstehen", "⊙", "Planung", R.drawable.tile_fov_user),
    Tool("Schärfentiefe", "Scharf vor/hinter dem Motiv", "◎", "Planung", R.drawable.header_falcon),
    Tool("Analog & Film", "Filmprofile entdecken", "▤", "Planung", R.drawable.tile_analog_bw)
)

/**
 * Returns a CompanionUpdate only when every check passes; every other outcome is null. The work
 * runs on Dispatchers.IO, so the caller's coroutine may be on the main thread. The steps are: a
 * GET with 5-second timeouts and caching off, an HTTP 200 check, JSON parsing, matching of app and
 * packageName, a version-code comparison, and finally an https link on the expected host.
 * Exceptions inside the try, such as malformed JSON, timeouts or an unknown package, become null.
 * The finally block disconnects after every path, including the early returns.
 */
internal suspend fun fetchCompanionUpdate(context: Context): CompanionUpdate? =
    withContext(Dispatchers.IO) {
        // If the opened connection is not an HttpURLConnection, the function returns null before
        // any request is sent.
        val connection = URL(outsideAddress(PHOTO_COMPANION_UPDATE_URL)).openConnection() as? HttpURLConnection ?: return@withContext null
        try {
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.requestMethod = "GET"
            connection.useCaches = false
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext null
            // Only the first 16,384 characters of the body are kept. A longer document is cut off,
            // which normally makes JSONObject throw, and the catch below turns that into null.
            val body = connection.inputStream.bufferedReader().use { it.readText().take(16_384) }
            val json = JSONObject(body)
            // Both fields must match exactly. optString yields an empty string for a missing
            // field, so a manifest without either field is rejected here.
            if (json.optString("app") != "photo-companion" || json.optString("packageName") != context.packageName) return@withContext null
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // On API 28 (P) and newer the full 64-bit longVersionCode is read. Older releases only
            // have the int versionCode, which is widened to Long so both paths compare the same
            // type.
            val installedVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
            // A missing versionCode falls back to -1, which is never above a valid installed code,
            // so the check below returns null. Example: with 12 installed, a manifest with 13 and
            // a non-blank versionName passes, while 12 or 11 stops here.
            val availableVersion = json.optLong("versionCode", -1L)
            val versionName = json.optString("versionName")
            val downloadUrl = json.optString("downloadUrl")
            // Uri.parse does not validate its input. A malformed downloadUrl produces a Uri whose
            // scheme or host fails the check two lines below.
            val downloadUri = Uri.parse(downloadUrl)
            // The version is checked before the link, so an older manifest is rejected even when
            // its link is valid. A blank versionName is rejected as well.
            if (availableVersion <= installedVersion || versionName.isBlank()) return@withContext null
            // Only offer downloads served over HTTPS from the vendor's own host.
            if (downloadUri.scheme != "https" || downloadUri.host != "www.companion-vendor.example") return@withContext null
            // The update carries downloadUrl as the raw string that passed the checks, not the
            // parsed Uri.
            CompanionUpdate(versionName, downloadUrl)
        } catch (_: Exception) {
            null
        } finally {
            connection.disconnect()
        }
    }

/**
 * Maps two exact drawer titles to an app package and a download page. Any other title, including
 * one that differs only in spelling or case, gives null. onLinkSelected uses that null to fall
 * through to the plain information page.
 */
internal fun companionAppLink(title: String): CompanionAppLink? = when (title) {
    "UN Wildlife Shutter Guide" -> CompanionAppLink("de.lanveria.wildlifeshutterguide", "https://www.companion-vendor.example/wildlife-shutter-guide")
    "UN Challenge App" -> CompanionAppLink("de.lanveria.untamednaturechallengeapp", "https://www.companion-vendor.example/challenge-app.php")
    else -> null
}

// State writers of the drawer handlers
private fun setTitle(state: MutableState<String>, value: String) { state.value = value }
private fun setSubtitle(state: MutableState<String?>, value: String?) { state.value = value }
/**
 * readSubtitle is the only reader among these helpers. The handlers below call it before they
 * write to subtitle, so they capture the subtitle from before the selection.
 */
private fun readSubtitle(state: MutableState<String?>): String? = state.value
private fun setMessage(state: MutableState<String?>, value: String?) { state.value = value }
private fun setAction(state: MutableState<(() -> Unit)?>, value: (() -> Unit)?) { state.value = value }
private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setHeader(state: MutableState<String>, value: String) { state.value = value }
private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setDialogShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setDetail(state: MutableState<String>, value: String) { state.value = value }
private fun setSection(state: MutableState<PlannerSection>, value: PlannerSection) { state.value = value }
private fun setTourVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setSelectedTitle(state: MutableState<String>, value: String) { state.value = value }
private fun setStatus(state: MutableState<String?>, value: String?) { state.value = value }
private fun setPlannerSection(state: MutableState<PlannerSection>, value: PlannerSection) { state.value = value }

/**
 * Starts CloseDrawer(drawerState) as a coroutine in scope and returns without waiting for it.
 * State changes made right after this call are therefore not ordered after that coroutine.
 */
internal fun closeDrawer(scope: CoroutineScope, drawerState: DrawerState) {
    scope.launch(block = CloseDrawer(drawerState))
}

/**
 * Handles the two drawer entries that change the main screen. The drawer coroutine is launched
 * first, but the state writes below run synchronously in this call and do not wait for it. Any
 * other item only launches the drawer coroutine and changes no state. "Startseite" returns to the
 * start screen. "Meine Ausrüstung" keeps the title, switches to the spots section and passes the
 * spot list and store to refreshPhotoSpots.
 */
internal fun onDrawerItemSelected(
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
    scope.launch(block = CloseDrawerOnItemSelected(drawerState))
    when (item) {
        "Startseite" -> {
            // Subtitle, message and the pending action are cleared, the loading, menu and dialog
            // flags drop to false, and both title and header become "Start". Nothing from the
            // previous screen stays active.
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
            // detail receives the title as it is now. This branch never writes title, so the value
            // is the screen the drawer was opened from.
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

/**
 * "Einführung" starts the guided tour through startTour. startTour receives each live holder
 * (title, subtitle, section) paired with its tourReturn counterpart, plus the step index,
 * spotlight and active flag. Every other item records the current title, subtitle and section in
 * selectedTitle, status and plannerSection. It then shows the item label as message and clears
 * subtitle and action.
 */
internal fun onIntroSelected(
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
    selectedTitle: MutableState<String>,
    status: MutableState<String?>,
    plannerSection: MutableState<PlannerSection>,
    message: MutableState<String?>,
    action: MutableState<(() -> Unit)?>
) {
    scope.launch(block = CloseDrawerOnIntroSelected(drawerState))
    if (item == "Einführung") {
        startTour(title, tourReturnTitle, subtitle, tourReturnSubtitle, section, tourReturnSection, stepIndex, spotlight, tourActive)
    } else {
        // Remember the current screen before showing the selected page
        setSelectedTitle(selectedTitle, readTitle(title))
        // Subtitle and section are read before the subtitle is cleared below, so the saved values
        // are the ones from before the selection.
        setStatus(status, readSubtitle(subtitle))
        setPlannerSection(plannerSection, readSection(section))
        setMessage(message, item)
        setSubtitle(subtitle, null)
        setAction(action, null)
    }
}

// Opens the privacy page, launches an installed companion app or falls back to its download link
internal fun ColumnScope.onLinkSelected(
    scope: CoroutineScope,
    item: String,
    uriHandler: UriHandler,
    drawerState: DrawerState,
    title: MutableState<String>,
    selectedTitle: MutableState<String>,
    subtitle: MutableState<String?>,
    status: MutableState<String?>,
    section: MutableState<PlannerSection>,
    plannerSection: MutableState<PlannerSection>,
    context: Context,
    message: MutableState<String?>,
    action: MutableState<(() -> Unit)?>
) {
    // The return point (title, subtitle, section) is saved for every item before branching. Even
    // the privacy link and a successful app launch therefore overwrite the previously saved
    // values.
    scope.launch(block = CloseDrawerOnLinkSelected(drawerState))
    setSelectedTitle(selectedTitle, readTitle(title))
    setStatus(status, readSubtitle(subtitle))
    setPlannerSection(plannerSection, readSection(section))
    // appInfo is computed up front. The privacy check comes first in the when, so it decides the
    // branch for that title regardless of appInfo.
    val appInfo = companionAppLink(item)
    when {
        item == "Datenschutzerklärung" -> uriHandler.openUri("https://www.photo-guide.example/datenschutz.php")
        appInfo != null -> {
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launch activity. runCatching also maps a thrown exception to null. Both cases lead
            // to the download branch.
            val launch = runCatching {
                context.packageManager.getLaunchIntentForPackage(appInfo.packageName)
            }.getOrNull()
            // startActivity is wrapped as well, so a failed launch also falls back to the download
            // page. Only a successful launch clears message. The fallback leaves message, subtitle
            // and action unchanged, and a failure to open the download address is dropped without
            // notice.
            if (launch != null && runCatching { context.startActivity(launch) }.isSuccess) {
                setMessage(message, null)
            } else {
                runCatching { uriHandler.openUri(appInfo.downloadUrl) }
            }
        }
        else -> {
            // Any other item is shown in the app: its label becomes message, and subtitle and
            // action are cleared, as in the non-tour branch of onIntroSelected.
            setMessage(message, item)
            setSubtitle(subtitle, null)
            setAction(action, null)
        }
    }
}

/**
 * Draws the version strip and the bottom navigation. BottomNavigation receives plain values, while
 * the onSelect lambda captures the state holders and reads them when tapped. remember is keyed on
 * the holder objects, not their values, so value changes never rebuild the lambda; only a
 * different holder passed in does.
 */
@Composable
internal fun PhotoCompanionAppFooter(
    versionName: String,
    page: MutableState<String>,
    selectedTool: MutableState<String?>,
    backLabel: String,
    tourModifier: Modifier,
    onBack: () -> Unit,
    profileSection: MutableState<String>,
    infoReturnPage: MutableState<String>,
    infoReturnTool: MutableState<String?>,
    infoReturnSection: MutableState<PlannerSection>,
    plannerSection: MutableState<PlannerSection>,
    infoPage: MutableState<String?>,
    nestedBackAction: MutableState<(() -> Unit)?>,
    openGearRequested: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // A fixed 18dp strip with the 9sp version text centred in it, drawn above the navigation
        // row.
        Box(Modifier.fillMaxWidth().height(18.dp).background(Color(0xFF171310)), contentAlignment = Alignment.Center) {
            Text("Version $versionName", color = SecondaryText, fontSize = 9.sp, letterSpacing = 0.4.sp)
        }
        // Page and tool are read here, so this composable recomposes when either state changes.
        BottomNavigation(
            page = page.value,
            selectedTool = selectedTool.value,
            backLabel = backLabel,
            tourModifier = tourModifier,
            onBack = onBack,
            onSelect = remember(page, selectedTool, infoPage, profileSection, infoReturnPage, infoReturnTool, infoReturnSection, plannerSection, openGearRequested) {
                { destination: String ->
                    if (destination == "Profil") {
                        // Only the "Profil" destination saves where back returns to and switches
                        // the screen to "profile". The steps below it run for every destination.
                        infoReturnPage.value = "Start"
                        // The saved return point is always the start page with no tool, whatever
                        // page was open when Profil was tapped.
                        infoReturnTool.value = null
                        // The return section is set to whatever the planner section currently
                        // holds, not to a fixed section.
                        setSelectedSection(infoReturnSection, plannerSection.value)
                        profileSection.value = "profile"
                    }
                    // The page is set after any profile reset. Tool, information page and pending
                    // back action are then cleared, so nothing from the previous destination is carried
                    // over.
                    page.value = destination
                    selectedTool.value = null
                    infoPage.value = null
                    nestedBackAction.value = null
                    openGearRequested.value = false
                }
            },
        )
    }
}

/**
 * Shows the tour step at stepIndex over the whole screen. stepIndex must be a valid index into
 * companionTourSteps, otherwise the list lookup throws. This composable only filters the target
 * bounds and blocks input. Layout, drawing and buttons come from TourSpotlightContent, whose skip
 * action is wired to onDismiss.
 */
@Composable
internal fun CompanionTourSpotlight(
    stepIndex: Int,
    targetBounds: Rect?,
    onBack: () -> Unit,
    onNext: () -> Unit,
    onDismiss: () -> Unit,
) {
    val step = companionTourSteps[stepIndex]
    val density = LocalDensity.current
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            // Offscreen compositing so the BlendMode.Clear cut-outs punch through the dimmed overlay.
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen },
    ) {
        // maxHeight is the height offered to the overlay, converted to pixels. Under an unbounded
        // height it is infinite, so the 1.35 limit below never rejects anything.
        val expectedHeightPx = with(density) { maxHeight.toPx() }
        // Implausible bounds are treated as no target, so the card still shows without a cut-out.
        // Bounds are rejected for a negative origin, zero or inverted size, or a bottom more than
        // 35% past the container height. For an 800px-tall container that limit is 1080px. A
        // non-positive measured height skips the height check.
        val bounds = targetBounds?.takeIf {
            it.left >= 0f && it.top >= 0f && it.right > it.left && it.bottom > it.top &&
                (expectedHeightPx <= 0f || it.bottom <= expectedHeightPx * 1.35f)
        }

        // Every pointer event on the overlay is consumed, so the UI below stays untouched while the
        // tour runs. Keying on stepIndex restarts the handler with each step.
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(stepIndex, TourSpotlightTouchBlocker)
        )
        TourSpotlightContent(density, bounds, stepIndex, step, onSkip = onDismiss, onBack = onBack, onNext = onNext)
    }
}

/**
 * Draws the dimmed overlay with a highlight around rect and lays out the step card. The card's
 * usable band runs from topInset (status bar plus 72dp) to maxCardBottom (screen height minus the
 * navigation bar minus 94dp). The card goes above the target only when there is more room above
 * than below, otherwise below it. Without a target it sits at the bottom of the band. Its height
 * is clamped to 280–360dp whatever the room.
 */
@Composable
internal fun BoxWithConstraintsScope.TourSpotlightContent(
    density: Density,
    rect: Rect?,
    stepIndex: Int,
    step: CompanionTourStep,
    onSkip: () -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit
) {
    val screenHeight = constraints.maxHeight.toFloat()
    val topInset = with(density) { WindowInsets.statusBars.getTop(this).toFloat() + 72.dp.toPx() }
    val bottomInset = with(density) { WindowInsets.navigationBars.getBottom(this).toFloat() + 94.dp.toPx() }
    val maxCardBottom = screenHeight - bottomInset
    val gap = with(density) { 12.dp.toPx() }
    // Worked example: density 2.5, a 2000px screen, a 60px status bar and a 50px navigation bar.
    // Then topInset = 60 + 180 = 240, bottomInset = 50 + 235 = 285, maxCardBottom = 1715 and gap =
    // 30. A target spanning 300..500 leaves spaceBelow = 1185 and spaceAbove = 30, so the card
    // goes below.
    val spaceBelow = max(if (rect == null) maxCardBottom - topInset else maxCardBottom - rect.bottom - gap, 0f)
    val spaceAbove = if (rect == null) 0f else max(rect.top - topInset - gap, 0f)
    val cardOnTop = rect != null && spaceAbove > spaceBelow
    // Continuing the example, 1185px is 474dp, which is clamped to 360dp, or 900px. When the room
    // is under 280dp, the card is still 280dp tall.
    val cardHeight = with(density) { max(if (cardOnTop) spaceAbove else spaceBelow, 0f).toDp() }
        .coerceIn(280.dp, 360.dp)
    val cardHeightPx = with(density) { cardHeight.toPx() }
    // Below the 300..500 target, top = min(530, max(1715 − 900, 240)) = 530, so the card spans
    // 530..1430. For a target at 1500..1600 the card goes on top at max(1500 − 900 − 30, 240) =
    // 570, ending 30px above the target. Without a target it starts at 815, so its bottom meets
    // maxCardBottom. When the room below is shorter than the card, the below branch lifts it to
    // end at maxCardBottom, which can overlap the target.
    val cardTopPx = if (rect == null) {
        max(maxCardBottom - cardHeightPx, topInset)
    } else if (cardOnTop) {
        max(rect.top - cardHeightPx - gap, topInset)
    } else {
        min(rect.bottom + gap, max(maxCardBottom - cardHeightPx, topInset))
    }
    // The veil of 74% black is drawn first, and the highlight shapes follow in order. The Clear
    // cut-out must come before the tint and strokes, or it would erase them.
    Canvas(
        modifier = Modifier
            .fillMaxSize()
            // Swallows taps so the UI below the overlay stays untouched
            .pointerInput(stepIndex) {
                detectTapGestures { }
            }
    ) {
        drawRect(Color.Black.copy(alpha = 0.74f))
        if (rect != null) {
            // The target is grown by 7dp on each side and clamped to 5dp inside the canvas. At
            // density 2.5, a target with left 10px gives max(10 − 17.5, 12.5) = 12.5px. Width and
            // height are floored at 0, so a clamped rectangle never gets a negative size.
            val pad = 7.dp.toPx()
            val left = max(rect.left - pad, 5.dp.toPx())
            val top = max(rect.top - pad, 5.dp.toPx())
            val right = min(rect.right + pad, size.width - 5.dp.toPx())
            val bottom = min(rect.bottom + pad, size.height - 5.dp.toPx())
            val topLeft = Offset(left, top)
            val highlightSize = Size(max(right - left, 0f), max(bottom - top, 0f))
            val corner = CornerRadius(16.dp.toPx())
            drawRoundRect(
                color = Color.Transparent,
                topLeft = topLeft,
                size = highlightSize,
                cornerRadius = corner,
                blendMode = BlendMode.Clear
            )
            // Three layers sit on top of the transparent cut-out: a faint copper tint, a 9dp soft
            // stroke at 48% alpha and a 2.5dp solid rim. All three share the same rectangle and
            // 16dp corners.
            drawRoundRect(
                color = Copper.copy(alpha = 0.09f),
                topLeft = topLeft,
                size = highlightSize,
                cornerRadius = corner
            )
            drawRoundRect(
                color = Copper.copy(alpha = 0.48f),
                topLeft = topLeft,
                size = highlightSize,
                cornerRadius = corner,
                style = Stroke(width = 9.dp.toPx())
            )
            drawRoundRect(
                color = Color(0xFFD19A70),
                topLeft = topLeft,
                size = highlightSize,
                cornerRadius = corner,
                style = Stroke(width = 2.5.dp.toPx())
            )
        }
    }
    // The card is placed by a pixel offset from the top centre, so cardTopPx is used as is.
    // height(cardHeight) fixes the card to the clamped height, and the inner scrolling column
    // absorbs long text.
    Column(
        modifier = Modifier
            .align(Alignment.TopCenter)
            .offset { IntOffset(x = 0, y = cardTopPx.roundToInt()) }
            .fillMaxWidth()
            .widthIn(max = 560.dp)
            .padding(horizontal = 14.dp)
            .height(cardHeight)
            .clip(RoundedCornerShape(20.dp))
            .background(CardColor)
            .border(1.dp, Copper, RoundedCornerShape(20.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(11.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "UN PHOTO COMPANION · EINFÜHRUNG",
            color = Copper,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.25.sp
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // For stepIndex 2 the label reads "Schritt 3 von 13", and the dots are three filled
            // plus ten empty (lastIndex 12 − 2), always 13 symbols. The final step shows
            // "Abschluss" and no dots.
            Text(
                text = if (step.finalStep) "Abschluss" else "Schritt ${stepIndex + 1} von ${companionTourSteps.size}",
                color = SecondaryText,
                fontSize = 13.sp
            )
            if (!step.finalStep) {
                Text(
                    text = "●".repeat(stepIndex + 1) + "○".repeat(companionTourSteps.lastIndex - stepIndex),
                    color = Copper,
                    fontSize = 10.sp,
                    letterSpacing = 1.5.sp
                )
            }
        }
        // weight(1f) gives the title and description whatever height remains in the fixed-height
        // card. Longer text scrolls here while the header and the buttons stay in place.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = step.title,
                color = WarmWhite,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 27.sp
            )
            Text(
                text = step.description,
                color = SecondaryText,
                fontSize = 15.sp,
                lineHeight = 22.sp
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // "Zurück" appears from the second step on; the first step has no way back. "Weiter"
            // and "Fertig" both call onNext, so the caller decides what onNext does on the final
            // step.
            if (stepIndex > 0) {
                Text(
                    text = "Zurück",
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .border(1.dp, BorderColor, RoundedCornerShape(12.dp))
                        .clickable(onClick = onBack)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    color = WarmWhite,
                    fontSize = 14.sp
                )
            }
            Text(
                text = if (step.finalStep) "Fertig" else "Weiter",
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Copper)
                    .clickable(onClick = onNext)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                color = Background,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
        // The skip link is offered on every step except the final one, which has only "Zurück" and
        // "Fertig".
        if (!step.finalStep) {
            Text(
                text = "Überspringen",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onSkip)
                    .padding(vertical = 3.dp),
                color = SecondaryText,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

// The AppHeader composable: the logo, the two-line title and the menu button, which shows a close
// or menu symbol depending on whether the menu is open.
@Composable
internal fun AppHeader(menuOpen: Boolean, onMenu: () -> Unit, tourModifier: Modifier = Modifier) {
    // Brand header: round logo, two-line title and menu button.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 18.dp, end = 18.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(R.drawable.untamed_nature_logo),
            contentDescription = "Wild Meadow Logo",
            modifier = Modifier
                .size(54.dp)
                .clip(CircleShape)
                .border(1.dp, Color(0xFFB8794F), CircleShape),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(13.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text("PHOTO COMPANION", color = Color(0xFFF4F0EB), fontSize = 19.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.1.sp, lineHeight = 24.sp)
            Spacer(Modifier.height(3.dp))
            Text("WILD MEADOW", color = Color(0xFFAAA29A), fontSize = 10.sp, letterSpacing = 2.1.sp)
        }
        // tourModifier starts the modifier chain, ahead of size, clip and click, so it applies to
        // the whole 48dp button.
        Box(
            modifier = tourModifier
                .size(48.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFF1C1815))
                .border(1.dp, Color(0xFF5A4435), RoundedCornerShape(14.dp))
                .clickable(onClick = onMenu),
            contentAlignment = Alignment.Center
        ) {
            // The button shows × while the menu is open and ☰ otherwise. onMenu is the same
            // callback in both states, so opening and closing are up to the caller.
            Text(
                if (menuOpen) "×" else "☰",
                color = Color(0xFFB8794F),
                fontSize = 26.sp
            )
        }
    }
}

// Home screen: header image with tagline, the tool grid and the donation card.
@Composable
internal fun HomePage(
    tourTarget: String?,
    tourTargetModifier: (String) -> Modifier,
    onTool: (String) -> Unit
) {
    // The layout adapts to the screen width in dp. At 1100 or more there are 4 columns, at 700 or
    // more 3, and below that 2. The headline size steps at 380 and 430. A 400dp phone gets 2
    // columns, 32sp text on 36sp lines and 18dp side padding. An 800dp tablet gets 3 columns, 36sp
    // on 40sp lines and 28dp padding.
    val width = LocalConfiguration.current.screenWidthDp
    val columns = when {
        width >= 1100 -> 4
        width >= 700 -> 3
        else -> 2
    }
    val h1Size = when {
        width < 380 -> 28.sp
        width < 430 -> 32.sp
        else -> 36.sp
    }
    val h1Line = when {
        width < 380 -> 32.sp
        width < 430 -> 36.sp
        else -> 40.sp
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = if (width >= 700) 28.dp else 18.dp, vertical = 0.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(205.dp)
                .clip(RoundedCornerShape(22.dp))
        ) {
            Image(
                painter = painterResource(R.drawable.header_sunrise),
                contentDescription = "Sonnenaufgang am Wasser",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // The gradient darkens the top and bottom of the photo and leaves the middle clear, so
            // the headline over the image keeps contrast.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color(0xAA0D0C0B),
                                Color.Transparent,
                                Color(0xA00D0C0B)
                            )
                        )
                    )
            )
            Column(modifier = Modifier.align(Alignment.TopStart).padding(horizontal = 18.dp, vertical = 17.dp)) {
                Text(
                    text = "Weniger suchen.",
                    color = WarmWhite,
                    fontSize = h1Size,
                    fontWeight = FontWeight.Bold,
                    lineHeight = h1Line
                )
                Text(
                    text = "Mehr fotografieren.",
                    color = Color(0xFFD19A70),
                    fontSize = h1Size,
                    fontWeight = FontWeight.Bold,
                    lineHeight = h1Line
                )
            }
        }

        Spacer(Modifier.height(15.dp))
        Text("Dein nächstes Motiv wartet", color = Color(0xFFD19A70), fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.4.sp)
        Spacer(Modifier.height(5.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Column(Modifier.weight(1f)) {
                // The tour modifier is attached only while tourTarget equals this element's key.
                // Any other value leaves a plain Modifier, so only the current step's element is
                // decorated.
                Text(
                    "Deine Werkzeuge",
                    modifier = if (tourTarget == "home-tools-heading") tourTargetModifier("home-tools-heading") else Modifier,
                    color = WarmWhite,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text("Alles Wichtige. Schnell zur Hand.", color = SecondaryText, fontSize = 12.sp)
            }
            Text("${tools.size} TOOLS", color = Copper, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.1.sp)
        }
        Spacer(Modifier.height(12.dp))

        // gap is a plain Float converted to dp at each use. The same 10dp spacing therefore
        // applies between tiles in a row and between rows.
        val gap = 10f
        // With 2 columns the eight tools form four rows of two, and with 4 columns two rows of
        // four. Tile height rises from 142dp to 158dp once there are more than two columns.
        tools.chunked(columns).forEach { chunk ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(gap.dp),
                verticalAlignment = Alignment.Top
            ) {
                chunk.forEach { tool ->
                    val tileModifier = Modifier
                        .weight(1f)
                        .then(if (tool.title == "Fotoplanung" && tourTarget == "home-planning") tourTargetModifier("home-planning") else Modifier)
                    // remember(onTool, tool) keeps one click lambda per tile across recompositions
                    // and rebuilds it only when the callback or the tool changes.
                    ToolTile(
                        tool = tool,
                        modifier = tileModifier,
                        tileHeight = if (columns > 2) 158.dp else 142.dp,
                        onClick = remember(onTool, tool) { { onTool(tool.title) } }
                    )
                }
                // Keep a lone tile in the last row at the same width as the others
                if (chunk.size == 1) Spacer(Modifier.weight(1f))
            }
            Spacer(Modifier.height(gap.dp))
        }

        Spacer(Modifier.height(10.dp))
        DonationCard()
        Spacer(Modifier.height(14.dp))
    }
}

/**
 * The caller's modifier comes first in the chain, so weight and tour modifiers apply before the
 * fixed height, clip and click area.
 */
@Composable
internal fun ToolTile(
    tool: Tool,
    modifier: Modifier = Modifier,
    tileHeight: Dp = 142.dp,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(tileHeight)
            .clip(RoundedCornerShape(17.dp))
            .background(CardRaised)
            .clickable(onClick = onClick),
    ) {
        // Layers are drawn in order: the optional cropped image, the darkening gradient, the large
        // translucent glyph in the top end corner, then title and subtitle at the bottom start. A
        // tool without imageRes shows only the CardRaised background under the same overlays.
        // "Filterrechner" alone gets a lighter gradient at both ends, matched by exact title.
        // startY = 15f is in pixels, so the fade begins just below the top edge.
        tool.imageRes?.let { imageResource ->
            Image(
                painter = painterResource(imageResource),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Darkening overlay so the text stays readable over the photo
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            if (tool.title == "Filterrechner") Color(0x1F0D0C0B) else Color(0x3D0D0C0B),
                            if (tool.title == "Filterrechner") Color(0xB00D0C0B) else Color(0xE60D0C0B),
                        ),
                        startY = 15f,
                    ),
                ),
        )
        Text(
            tool.glyph,
            color = Copper.copy(alpha = .58f),
            fontSize = 60.sp,
            lineHeight = 64.sp,
            modifier = Modifier.align(Alignment.TopEnd).padding(top = 4.dp, end = 8.dp),
        )
        Column(Modifier.align(Alignment.BottomStart).padding(horizontal = 13.dp, vertical = 12.dp)) {
            // "Belichtungsmesser" drops to 14sp, while all others use 16sp. Title and subtitle are
            // each limited to one line with an ellipsis, so longer text is cut rather than
            // wrapped.
            Text(
                tool.title,
                fontWeight = FontWeight.Bold,
                fontSize = if (tool.title == "Belichtungsmesser") 14.sp else 16.sp,
                color = WarmWhite,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                tool.subtitle,
                fontSize = 10.sp,
                color = WarmWhite.copy(alpha = .88f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// --- Untamed Nature Spendenkarte ---------------------------------------------

@Composable
internal fun DonationCard() {
    // The card is static apart from its button, which asks LocalUriHandler to open a fixed
    // donation address. Colours and shapes are local values so the outer and inner boxes match.
    val uriHandler = LocalUriHandler.current
    val cardShape = RoundedCornerShape(18.dp)
    val innerShape = RoundedCornerShape(14.dp)
    val innerFill = Color(0xFF211B16)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(Color(0xFF171310), cardShape)
            .border(1.dp, BorderColor, cardShape)
            .padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Kopfzeile mit Herz
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "♡", color = Color(0xFFD19A70), fontSize = 20.sp)
            Spacer(Modifier.width(9.dp))
            Text(
                text = "UNTAMED NATURE UNTERSTÜTZEN",
                color = Color(0xFFD19A70),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.1.sp
            )
        }

        Spacer(Modifier.height(12.dp))

        // Hauptbotschaft
        Text(
            text = "Hilf mit, Untamed Nature am Leben zu halten.",
            color = WarmWhite,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 28.sp
        )

        Spacer(Modifier.height(9.dp))

        // Erklaertext
        Text(
            text = "Untamed Nature entsteht mit viel Leidenschaft für Wildlife-Fotografie und Natur. Freiwillige Beiträge helfen, Server, Apps, Community und die laufende Entwicklung zu finanzieren.",
            color = SecondaryText,
            fontSize = 14.sp,
            lineHeight = 21.sp
        )

        Spacer(Modifier.height(15.dp))

        // Freiwillig-Box
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(innerShape)
                .background(innerFill, innerShape)
                .padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "♡", color = Color(0xFFD19A70), fontSize = 20.sp)
            Spacer(Modifier.width(11.dp))
            Text(
                text = "Jeder Beitrag hilft – ganz ohne Verpflichtung.",
                color = WarmWhite,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 21.sp
            )
        }

        Spacer(Modifier.height(15.dp))

        // CTA-Button
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(Copper)
                    .clickable { uriHandler.openUri("https://donate.example/support") }
                    .padding(horizontal = 18.dp, vertical = 13.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Untamed Nature unterstützen",
                    color = WarmWhite,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Five slots of equal weight: the back slot first, then Planung, Licht, Notizen and Profil. The
 * back slot shows ⌂ when backLabel is "Home" and ‹ for anything else. Only the labels "Home" and
 * "Zurück" count as back and call onBack. Any other backLabel makes the first slot an ordinary
 * destination sent to onSelect.
 */
@Composable
internal fun BottomNavigation(
    page: String,
    selectedTool: String?,
    backLabel: String,
    tourModifier: Modifier = Modifier,
    onBack: () -> Unit,
    onSelect: (String) -> Unit
) {
    val items = listOf(backLabel to (if (backLabel == "Home") "⌂" else "‹"), "Planung" to "⌖", "Licht" to "☼", "Notizen" to "✎", "Profil" to "○")
    Surface(color = CardColor, tonalElevation = 8.dp) {
        // The navigation-bar inset is added as bottom padding, capped at 12dp. height(64) comes
        // after the padding, so the row is 64dp plus that inset. tourModifier is applied last and
        // covers only the inner 64dp area.
        Row(
            modifier = Modifier.fillMaxWidth().border(1.dp, BorderColor).padding(bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding().coerceAtMost(12.dp)).height(64.dp).then(tourModifier),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            items.forEach { (label, icon) ->
                val isBack = label == "Home" || label == "Zurück"
                // A back slot is highlighted only on the "Start" page with no tool open; any other
                // slot is highlighted when page equals its label. Example: page "Licht" highlights
                // Licht, while page "Start" with selectedTool "Filterrechner" highlights nothing.
                val selected = (isBack && page == "Start" && selectedTool == null) || (!isBack && page == label)
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize()
                        .clickable { if (isBack) onBack() else onSelect(label) }
                        .padding(vertical = 7.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(icon, color = if (selected) Copper else SecondaryText, fontSize = 22.sp, lineHeight = 23.sp)
                    Text(
                        label,
                        color = if (selected) Copper else SecondaryText,
                        fontSize = 10.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }
    }
}

/**
 * A copper divider followed by a small bold title. The divider is inset 18dp, while the title
 * starts at 22dp.
 */
@Composable
internal fun DrawerSectionHeading(title: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 4.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        Divider(
            modifier = Modifier.padding(horizontal = 18.dp),
            color = CopperSoft.copy(alpha = 0.80f)
        )
        Text(
            title,
            color = MenuCopper,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.25.sp,
            modifier = Modifier.padding(start = 22.dp, top = 10.dp, bottom = 3.dp)
        )
    }
}

// A clickable drawer row: glyph in a fixed-width column, followed by the label.
@Composable
internal fun DrawerItem(label: String, glyph: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The caller's modifier sits between fillMaxWidth and the outer padding, so it applies to the
    // full row slot. The outer 12dp padding lies outside the clip and click area and acts as a
    // margin. The inner padding lies inside the rounded, clickable area.
    Row(
        Modifier.fillMaxWidth().then(modifier).padding(horizontal = 12.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(13.dp)).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(glyph, Modifier.width(34.dp), color = Copper, fontSize = 19.sp)
        Text(label, color = WarmWhite, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

// Lists the tools of one category as tappable rows under a heading.
@Composable
internal fun CategoryPage(
    title: String,
    subtitle: String,
    categoryTools: List<Tool>,
    onTool: (String) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PageTitle(title, subtitle)
        // Each row calls onTool with the tool's title, the same identifier the home grid passes.
        // Rows follow categoryTools order, and an empty list shows only the page title.
        categoryTools.forEach { tool ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 10.dp)
                    .clip(RoundedCornerShape(17.dp))
                    .background(CardColor)
                    .clickable { onTool(tool.title) }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier.size(46.dp).clip(RoundedCornerShape(14.dp)).background(Color(0xFF332319)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(tool.glyph, color = Copper, fontSize = 24.sp)
                }
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(tool.title, color = WarmWhite, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(tool.subtitle, color = SecondaryText, fontSize = 12.sp)
                }
                Text("›", color = Copper, fontSize = 26.sp)
            }
        }
    }
}

/**
 * Notes are shown read-only in list order. The caller owns draft, receives every edit through
 * onDraftChange and handles saving; this composable never clears the draft.
 */
@Composable
internal fun NotesPage(notes: List<String>, draft: String, onDraftChange: (String) -> Unit, onSave: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp)) {
        PageTitle("Notizen", "Ideen und Fotospots für später festhalten.")

        // The "＋" trailing text acts as the save button and calls onSave without looking at the
        // draft, so any check for blank text belongs to the caller. Both indicator colours are
        // transparent, so the field shows no underline.
        TextField(draft, onDraftChange, modifier=Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)), placeholder={ Text("Neue Notiz", color=SecondaryText) }, trailingIcon={ Text("＋", color=Copper, fontSize=24.sp, modifier=Modifier.clickable(onClick=onSave).padding(horizontal=14.dp, vertical=8.dp)) }, colors=TextFieldDefaults.colors(focusedTextColor=WarmWhite, unfocusedTextColor=WarmWhite, focusedContainerColor=CardColor, unfocusedContainerColor=CardColor, cursorColor=Copper, focusedIndicatorColor=Color.Transparent, unfocusedIndicatorColor=Color.Transparent))
        Spacer(Modifier.height(18.dp))

        // An empty list shows a placeholder card instead; from the first note on, the list is
        // shown.
        if (notes.isEmpty()) {
            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(CardColor).padding(22.dp), contentAlignment=Alignment.TopStart) {
                Column(Modifier.fillMaxWidth(), horizontalAlignment=Alignment.CenterHorizontally) {
                    Text("✎", color=Copper, fontSize=29.sp)
                    Spacer(Modifier.height(8.dp))
                    Text("Deine Ideen beginnen hier", color=WarmWhite, fontSize=15.sp, fontWeight=FontWeight.SemiBold)
                    Text("Halte Fotospots, Motive und Gedanken direkt fest.", color=SecondaryText, fontSize=12.sp)
                }
            }
        } else notes.forEach { Text(it, color=WarmWhite, fontSize=14.sp, modifier=Modifier.fillMaxWidth().padding(bottom=9.dp).clip(RoundedCornerShape(14.dp)).background(CardColor).padding(16.dp)) }
    }
}

/**
 * The account value decides the state. When it is null, sign-in and register actions are shown.
 * Otherwise the panel shows the email, an admin line when isAdmin is set, location and about only
 * when they are not blank, and four account actions. busy disables every action, including the
 * privacy link shown in both states.
 */
@Composable
internal fun AccountProfilePanel(
    account: CompanionAccount?,
    busy: Boolean,
    onSignIn: () -> Unit,
    onRegister: () -> Unit,
    onEdit: () -> Unit,
    onPickPhoto: () -> Unit,
    onSignOut: () -> Unit,
    onDeleteAccount: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(CardColor)
            .border(1.dp, Copper, RoundedCornerShape(18.dp))
            .padding(18.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(horizontalAlignment = Alignment.Start) {
            if (account == null) {
                Text("Online-Konto", color = WarmWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(7.dp))
                Text(
                    "Melde dich mit deinem gemeinsamen Konto an oder registriere dich.",
                    color = SecondaryText,
                    fontSize = 12.sp,
                    lineHeight = 19.sp
                )
                Spacer(Modifier.height(13.dp))
                ProfileAction("ANMELDEN", enabled = !busy, onClick = onSignIn)
                Spacer(Modifier.height(9.dp))
                ProfileAction("REGISTRIEREN", enabled = !busy, onClick = onRegister)
            } else {
                Text(account.email, color = Copper, fontSize = 13.sp)
                if (account.isAdmin) Text("Administrator", color = Copper, fontSize = 12.sp)
                if (account.location.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text("Wohnort: ${account.location}", color = WarmWhite, fontSize = 12.sp)
                }
                if (account.about.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(account.about, color = SecondaryText, fontSize = 12.sp, lineHeight = 18.sp)
                }
                Spacer(Modifier.height(13.dp))
                ProfileAction("PROFIL BEARBEITEN", enabled = !busy, onClick = onEdit)
                Spacer(Modifier.height(9.dp))
                ProfileAction("PROFILBILD AUSWÄHLEN", enabled = !busy, onClick = onPickPhoto)
                Spacer(Modifier.height(9.dp))
                ProfileAction("ABMELDEN", enabled = !busy, onClick = onSignOut)
                Spacer(Modifier.height(9.dp))
                ProfileAction("KONTO LÖSCHEN", enabled = !busy, onClick = onDeleteAccount)
            }
            val uriHandler = LocalUriHandler.current
            Spacer(Modifier.height(13.dp))
            ProfileAction(
                "DATENSCHUTZERKLÄRUNG",
                enabled = !busy,
                onClick = { uriHandler.openUri("https://www.example-studio.example/datenschutz.php") }
            )
        }
    }
}

// Colour constants and the composables for account input fields,
// account messages and profile action buttons.

@Composable
internal fun AccountField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
    singleLine: Boolean = true,
) {
    // password masks only the displayed text; the value passed through onValueChange is unchanged.
    // singleLine = false gives a field at least three lines tall. keyboardType only selects the
    // soft keyboard and does not filter input.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = WarmWhite,
            unfocusedTextColor = WarmWhite,
            cursorColor = Copper,
            focusedBorderColor = Copper,
            unfocusedBorderColor = BorderColor,
            focusedLabelColor = Copper,
            unfocusedLabelColor = SecondaryText,
        ),
    )
}

@Composable
internal fun ProfileHint(text: String) {
    Text(text, color = SecondaryText, fontSize = 13.sp, lineHeight = 20.sp)
}

@Composable
internal fun AccountMessage(message: String?) {
    // A null message renders nothing, not even the spacer, because of this early return.
    if (message == null) return
    Spacer(Modifier.height(10.dp))
    // Copper marks messages that start with one of five fixed openings or end in " …" (a space and
    // an ellipsis). Any other text is drawn in a soft red. Example: "Profil gespeichert." is
    // copper, while text ending in "…" without the space is red. The match is by exact prefix, so
    // rewording a message elsewhere can change its colour.
    Text(
        message,
        color = if (
            message.startsWith("Mit deinem") ||
            message.startsWith("Du wurdest") ||
            message.startsWith("Dein Profilbild") ||
            message.startsWith("Profil gespeichert") ||
            message.startsWith("Synchronisierung abgeschlossen") ||
            message.endsWith(" …")
        ) {
            Copper
        } else {
            Color(0xFFE6A398)
        },
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}

/**
 * When disabled, the button takes the card colour and grey text, and clickable(enabled = false)
 * ignores taps. The full-width, 10dp-rounded shape stays the same in both states.
 */
@Composable
internal fun ProfileAction(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (enabled) Color(0xFF211C18) else CardColor)
            .border(1.dp, BorderColor, RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 13.dp),
        color = if (enabled) Copper else SecondaryText,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.5.sp,
    )
}

/**
 * Chooses one of three bodies by priority. A non-null appLink shows the not-installed card, even
 * for an update title. One of the two update titles shows UpdateHistoryPage. Anything else gets a
 * text card. The subtitle follows the same order. In the text card, "Einführung" and both About
 * titles get their own texts, and any other title becomes the heading and is inserted into a
 * generic sentence.
 */
@Composable
internal fun InformationPage(
    title: String,
    appLink: CompanionAppLink? = null,
    onDownload: ((CompanionAppLink) -> Unit)? = null
) {
    val cardShape = RoundedCornerShape(18.dp)
    val cardPadding = 20.dp

    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp)) {
        PageTitle(
            title = title,
            subtitle = when {
                appLink != null -> "UNTAMED NATURE"
                title == "Update-Informationen" || title == "Update-Hinweise" ->
                    "Die Funktionen der ersten offiziellen Veröffentlichung."
                else -> "Alles rund um Untamed Nature."
            }
        )
        if (appLink != null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(cardShape)
                    .background(CardColor)
                    .padding(cardPadding)
            ) {
                Column {
                    Text(
                        text = "App nicht installiert",
                        color = WarmWhite,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "Diese App ist derzeit nicht auf deinem Gerät installiert. Auf der offiziellen Untamed-Nature-Webseite findest du den Download.",
                        color = SecondaryText,
                        fontSize = 14.sp,
                        lineHeight = 21.sp
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // The button passes appLink to onDownload; when no callback is given, the tap
                    // does nothing.
                    Button(
                        onClick = { onDownload?.invoke(appLink) },
                        modifier = Modifier.fillMaxWidth(),
                        content = {
                            Text(
                                text = "Zu Untamed Nature",
                                fontWeight = FontWeight.Bold
                            )
                        }
                    )
                }
            }
        } else if (title == "Update-Informationen" || title == "Update-Hinweise") {
            UpdateHistoryPage()
        } else {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(cardShape)
                    .background(CardColor)
                    .padding(cardPadding),
                content = {
                    Column {
                        Text(
                            text = when (title) {
                                "Einführung" -> "Willkommen bei Photo Companion"
                                "Über Photo Companion", "Über UN Photo Companion" ->
                                    "Weniger suchen. Mehr fotografieren."
                                else -> title
                            },
                            color = WarmWhite,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = when (title) {
                                "Einführung" -> "Wähle unten einen Bereich oder tippe auf eines der Werkzeuge. Deine Notizen bleiben während der Nutzung griffbereit."
                                "Über Photo Companion", "Über UN Photo Companion" ->
                                    "Der Untamed Nature Photo Companion bündelt praktische Planungshilfen und fotografische Werkzeuge an einem Ort – damit du deine Aufnahmen in Ruhe vorbereiten und draußen mehr Zeit mit dem Motiv verbringen kannst."
                                else -> "Hier findest du bald weitere Informationen und den direkten Zugang zu $title."
                            },
                            color = SecondaryText,
                            fontSize = 13.sp,
                            lineHeight = 20.sp
                        )
                        if (title == "Über Photo Companion" || title == "Über UN Photo Companion") {
                            Spacer(modifier = Modifier.height(18.dp))
                            Text(
                                text = "VON DER IDEE BIS ZUM FOTO",
                                color = Copper,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 0.8.sp
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            Text(
                                text = "Bereite Fotoprojekte und Fotospots vor, setze Motiv und Kamerastandort auf der Karte und plane deine Tour passend zu Ort, Datum und Licht. Sonne, Mond und Himmelsatlas helfen dir, natürliche und astronomische Motive besser einzuordnen.",
                                color = SecondaryText,
                                fontSize = 13.sp,
                                lineHeight = 20.sp
                            )
                            Spacer(modifier = Modifier.height(14.dp))
                            Text(
                                text = "TECHNIK VERSTÄNDLICH PLANEN",
                                color = Copper,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 0.8.sp
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            Text(
                                text = "Belichtungsmesser, Schärfentiefe, Bildwinkel und ND- sowie CPL-Filter unterstützen dich bei fotografischen Entscheidungen. In Analog & Film kannst du Filmprofile entdecken und den digitalen Look lokal mit einem eigenen Foto vergleichen. Deine gespeicherte Ausrüstung lässt sich dort einbeziehen, wo sie zur Planung und Berechnung passt.",
                                color = SecondaryText,
                                fontSize = 13.sp,
                                lineHeight = 20.sp
                            )
                            Spacer(modifier = Modifier.height(14.dp))
                            Text(
                                text = "WENIGER SUCHEN. MEHR FOTOGRAFIEREN.",
                                color = Copper,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 0.8.sp
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            Text(
                                text = "Die App soll Wissen und Vorbereitung leichter zugänglich machen – ohne dir die eigene Bildentscheidung abzunehmen. So bleibt der Kopf frei für Licht, Natur und den richtigen Moment.",
                                color = SecondaryText,
                                fontSize = 13.sp,
                                lineHeight = 20.sp
                            )
                        }
                    }
                }
            )
        }
    }
}

/**
 * One feature entry: an icon in a 34dp copper-tinted circle with title and description beside it.
 * weight(1f) lets the text wrap within the remaining width.
 */
@Composable
internal fun UpdateFeatureCard(
    icon: String,
    title: String,
    description: String
) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = CardColor
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(15.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(CopperSoft.copy(alpha = 0.20f)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = icon,
                    color = Copper,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    color = WarmWhite,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 21.sp
                )

                Spacer(modifier = Modifier.height(5.dp))

                Text(
                    text = description,
                    color = SecondaryText,
                    fontSize = 13.sp,
                    lineHeight = 19.sp
                )
            }
        }
    }
}

/**
 * Common page heading used by CategoryPage, NotesPage and InformationPage: a 24sp title and a 13sp
 * subtitle, with 10dp above and 18dp below.
 */
@Composable
internal fun PageTitle(
    title: String,
    subtitle: String
) {
    Column(
        modifier = Modifier.padding(top = 10.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = WarmWhite,
            fontSize = 24.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = subtitle,
            color = SecondaryText,
            fontSize = 13.sp
        )
    }
}

/**
 * Plain assignment helpers. PhotoCompanionAppFooter uses setSelectedSection to copy the current
 * planner section into the return holder when Profil is chosen.
 */
internal fun setTextState(target: MutableState<String>, value: String) {
    target.value = value
}

internal fun setSelectedSection(target: MutableState<PlannerSection>, value: PlannerSection) {
    target.value = value
}
