/*
 * Builds the astronomy atlas screen: a bundled JSON catalogue is read into AstroTarget entries,
 * shown as featured picture cards and a searchable, category-filtered list, and opened into a
 * detail view with sky globe, coordinates, AR camera and a hand-off to photo planning. The screen
 * holds a few pieces of remembered state: `selectedTarget` switches the whole screen from list to
 * detail, and `selectedSearchTarget` is passed down as a MutableState so that list rows and the
 * panel under the list share it. Planning date, time, zone and location are resolved once per
 * composition from the planning seed, then the project, then fixed defaults, and are handed to
 * every position calculation. Nested back actions are reported upward through `onNestedBackChange`
 * after each composition and cleared when a screen leaves. Featured motifs without a bundled
 * drawable get their picture from the NASA image search API, with the first decoded result cached
 * as a JPEG under the app cache directory.
 */
package de.lanveria.photocompanion

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import java.net.URLEncoder
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.geometry.Offset
import kotlin.math.abs
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.layout.RowScope

/**
 * Colour palette for the atlas composables; the `internal` entries are also visible to other files
 * of the module.
 */
private val AstroBg = Color(0xFF0D0C0B)
internal val AstroCard = Color(0xFF191613)
private val AstroText = Color(0xFFF2EEE9)
internal val AstroMuted = Color(0xFFB8B0A9)
private val AstroLine = Color(0xFF352A22)
private val AstroCopper = Color(0xFFB8794F)
internal val AstroLight = Color(0xFFD19A70)
/**
 * One shared client for the NASA search and image downloads made by fetchUrlBytes; the call
 * timeout bounds the whole request including the body read, and a timeout surfaces as an exception
 * that loadNasaMotif catches and turns into null.
 */
private val nasaHttp: OkHttpClient = OkHttpClient.Builder().callTimeout(Duration.ofSeconds(18)).build()

// Reads the bundled catalog; any read or parse failure yields an empty list.
internal fun readAstroCatalog(
    context: Context
): List<AstroTarget> = runCatching {
    // The whole asset is read into one string, and `use` closes the reader even when reading
    // throws.
    val catalogJson = context.assets.open("astro-catalog.json").bufferedReader().use { it.readText() }
    // The root must be an object with an "objects" array; otherwise getJSONArray throws, and the
    // surrounding runCatching turns the whole catalogue into an empty list.
    val array = JSONObject(catalogJson).getJSONArray("objects")
    buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            val aliases = item.optJSONArray("aliases")
            // `id` and `name` are required: a single entry without them throws and empties the
            // entire catalogue, not just that entry. Missing optional fields fall back to "other",
            // blank text or 0.0 coordinates, a missing or JSON-null magnitude becomes null, and
            // blank distance or imageUrl become null.
            add(AstroTarget(
                id = item.getString("id"),
                name = item.getString("name"),
                aliases = aliases?.let { values -> List(values.length()) { values.getString(it) } }
                    ?: emptyList(),
                category = item.optString("category", "other"),
                type = item.optString("type"),
                constellation = item.optString("constellation"),
                raHours = item.optDouble("raHours", 0.0),
                decDegrees = item.optDouble("decDegrees", 0.0),
                magnitude = if (item.isNull("magnitude")) null else item.optDouble("magnitude"),
                size = item.optString("size"),
                distance = item.optString("distance").ifBlank { null },
                description = item.optString("description"),
                source = item.optString("source"),
                imageUrl = item.optString("imageUrl").ifBlank { null }
            ))
        }
    }
}.getOrDefault(emptyList())

/**
 * Shows either the atlas list or, once a target is picked, the detail view of that target; both
 * use the same resolved planning date, time, zone and coordinates. The list branch ends with an
 * early return, so the detail part below runs only while `selectedTarget` is set.
 */
@Composable
fun AstroAtlasScreen(
    project: PhotoProject?,
    modifier: Modifier = Modifier,
    tourTarget: String? = null,
    tourTargetModifier: (String) -> Modifier = { Modifier },
    planningSeed: AtlasPlanningSeed? = null,
    initialCameraPlan: CameraPlanState? = null,
    onNestedBackChange: ((() -> Unit)?) -> Unit,
    onBack: () -> Unit,
    onAlign: (AstroTarget, LocalDate, LocalTime, ZoneId, Double, Double, CelestialPosition) -> Unit,
    onApplyArPose: (ArCameraPose, AstroTarget, ZoneId) -> Unit,
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Card columns follow the screen width in dp: 1000 or more gives 4, 700 to 999 gives 3,
    // anything narrower gives 2; a 800 dp wide screen therefore shows three featured cards per
    // row.
    val columns = when {
        configuration.screenWidthDp >= 1_000 -> 4
        configuration.screenWidthDp >= 700 -> 3
        else -> 2
    }
    // Starts empty, so the list shows its loading text and the count shows 0 until the catalogue
    // arrives.
    var catalog by remember { mutableStateOf(emptyList<AstroTarget>()) }
    // Keyed on Unit, so the load runs once when the screen enters composition and is not repeated
    // on recomposition; it runs on the IO dispatcher to keep asset reading off the main thread.
    LaunchedEffect(Unit) {
        catalog = withContext(Dispatchers.IO, LoadAstroCatalog(context))
    }
    // A blank or unparsable planned date (LocalDate.parse expects ISO form) gives null, which
    // later makes the screen fall back to today and count the date as unplanned.
    val plannedDate = remember(project?.plannedDate) {
        project?.plannedDate?.takeIf(String::isNotBlank)?.let {
            runCatching { LocalDate.parse(it) }.getOrNull()
        }
    }
    val plannedTime = remember(project?.captureStartTime) {
        // Only the first five characters are parsed, so "21:30:00" becomes 21:30; a value such as
        // "9:30" does not match the two-digit hour form and yields null.
        project?.captureStartTime?.takeIf(String::isNotBlank)?.take(5)?.let {
            runCatching { LocalTime.parse(it) }.getOrNull()
        }
    }
    // Precedence is seed, then project, then today and 22:00; only the project values feed
    // hasPlannedDateTime, so the defaults are marked as a preview.
    val date = planningSeed?.date ?: plannedDate ?: LocalDate.now()
    val time = planningSeed?.time ?: plannedTime ?: LocalTime.of(22, 0)
    val zone = planningSeed?.zone ?: remember(project?.astronomyZoneId) {
        runCatching {
            // A blank project zone falls back to the device zone, and an unknown zone id makes
            // ZoneId.of throw, which also ends in the device zone.
            ZoneId.of(project?.astronomyZoneId?.takeIf { it.isNotBlank() } ?: ZoneId.systemDefault().id)
        }.getOrDefault(ZoneId.systemDefault())
    }
    // Each coordinate is taken from the first source whose value lies in the valid range; an
    // out-of-range seed value falls through to the project, and if neither fits, a fixed fallback
    // coordinate is used.
    val latitude = planningSeed?.latitude?.takeIf { it in -90.0..90.0 }
        ?: project?.cameraLatitude?.takeIf { it in -90.0..90.0 }
        ?: 51.1657
    val longitude = planningSeed?.longitude?.takeIf { it in -180.0..180.0 }
        ?: project?.cameraLongitude?.takeIf { it in -180.0..180.0 }
        ?: 10.4515
    // Any planning seed counts as a pin; a project counts only when both of its camera coordinates
    // are set.
    val hasCameraPin = planningSeed != null || (
        project?.cameraLatitude != null && project?.cameraLongitude != null
    )
    // True when the project supplied at least one of date or time; seed values do not affect this
    // flag.
    val hasPlannedDateTime = plannedDate != null || plannedTime != null
    // Keys are upper-cased with Locale.ROOT, so lookups elsewhere have to upper-case their id the
    // same way to hit an entry.
    val catalogById = remember(catalog) { catalog.associateBy { it.id.uppercase(Locale.ROOT) } }

    // Recomputed only when the catalogue map changes; a motif whose id is missing from the
    // catalogue is dropped by listOfNotNull, so before the catalogue loads this list is empty. The
    // listed order is the card order, and the first entry that survives filtering carries the tour
    // highlight.
    val motifs = remember(catalogById) {
        fun motif(
            id: String, name: String, subtitle: String, nasaQuery: String,
            prominentImageRes: Int? = null,
            imageCredit: String? = null,
        ) = catalogById[id]?.let {
            // Without an explicit credit the card names the NASA image library; the same credit is
            // used until a downloaded image supplies its own.
            FeaturedMotif(it.id, name, subtitle, prominentImageRes, nasaQuery, imageCredit ?: "NASA Image and Video Library")
        }
        listOfNotNull(
            motif("NGC0224", "Andromedagalaxie", "M31 · Galaxie", "Andromeda Galaxy M31", R.drawable.astro_m31, "J. Beispiel · NASA Science"),
            motif("M51", "Whirlpoolgalaxie", "M51 · Galaxie", "Whirlpool Galaxy M51", R.drawable.astro_m51, "NASA, ESA · Hubble Heritage Team"),
            motif("NGC0598", "Dreiecksgalaxie", "M33 · Galaxie", "Triangulum Galaxy M33"),
            motif("NGC5457", "Feuerradgalaxie", "M101 · Galaxie", "Pinwheel Galaxy M101"),
            motif("NGC3031", "Bodes Galaxie", "M81 · Galaxie", "Bode's Galaxy M81"),
            motif("NGC3034", "Zigarrengalaxie", "M82 · Galaxie", "Cigar Galaxy M82"),
            motif("NGC4594", "Sombrerogalaxie", "M104 · Galaxie", "Sombrero Galaxy M104"),
            motif("NGC4826", "Black-Eye-Galaxie", "M64 · Galaxie", "Black Eye Galaxy M64"),
            motif("NGC4565", "Nadelgalaxie", "NGC 4565 · Galaxie", "Needle Galaxy NGC 4565"),
            motif("NGC4486", "Virgo-A-Galaxie", "M87 · Galaxie", "Virgo A Galaxy M87"),
            motif("NGC1976", "Orionnebel", "M42 · Nebel", "Orion Nebula M42", R.drawable.astro_m42, "NASA, ESA · Hubble Orion Treasury Team"),
            motif("NGC6611", "Adlernebel", "M16 · Nebel", "Eagle Nebula M16", R.drawable.astro_m16, "NASA, ESA · Hubble Heritage Team"),
            motif("NGC6720", "Ringnebel", "M57 · Planetarischer Nebel", "Ring Nebula M57"),
            motif("NGC6853", "Hantelnebel", "M27 · Planetarischer Nebel", "Dumbbell Nebula M27"),
            motif("NGC1952", "Krebsnebel", "M1 · Supernovaüberrest", "Crab Nebula M1"),
            motif("NGC6523", "Lagunenebel", "M8 · Nebel", "Lagoon Nebula M8"),
            motif("NGC6514", "Trifidnebel", "M20 · Nebel", "Trifid Nebula M20"),
            motif("NGC2237", "Rosettennebel", "NGC 2237 · Nebel", "Rosette Nebula NGC 2237"),
            motif("NGC7000", "Nordamerikanebel", "NGC 7000 · Nebel", "North America Nebula NGC 7000"),
            motif("NGC1499", "Kaliforniennebel", "NGC 1499 · Nebel", "California Nebula NGC 1499"),
            motif("NGC6960", "Cirrusnebel", "NGC 6960 · Schleiernebel", "Veil Nebula NGC 6960"),
            motif("NGC7293", "Helixnebel", "NGC 7293 · Planetarischer Nebel", "Helix Nebula NGC 7293"),
            motif("NGC7635", "Blasennebel", "NGC 7635 · Nebel", "Bubble Nebula NGC 7635"),
            motif("NGC3372", "Eta-Carinae-Nebel", "NGC 3372 · Nebel", "Carina Nebula NGC 3372"),
            motif("NGC2070", "Tarantelnebel", "30 Doradus · Nebel", "Tarantula Nebula 30 Doradus"),
            motif("NGC6543", "Katzenaugennebel", "NGC 6543 · Planetarischer Nebel", "Cat's Eye Nebula NGC 6543"),
            motif("NGC6888", "Sichelnebel", "NGC 6888 · Nebel", "Crescent Nebula NGC 6888"),
            motif("NGC2024", "Flammennebel", "NGC 2024 · Nebel", "Flame Nebula NGC 2024"),
            motif("M45", "Plejaden", "M45 · Sternhaufen", "Pleiades M45", R.drawable.astro_m45, "NASA · Hubble Heritage Team"),
            motif("NGC6205", "Herkuleshaufen", "M13 · Kugelsternhaufen", "Hercules Globular Cluster M13"),
            motif("MILKY_WAY", "Milchstraße über den Rocky Mountains", "Milchstraße · Nachtlandschaft", "Milky Way over Rocky Mountain National Park", R.drawable.astro_milkyway, "K. Muster · NASA, ESA, STScI"),
        )
    }

    // Tab names are compared as plain strings, here and in motifListContent, so the labels in the
    // tab row must match these values exactly.
    var section by remember { mutableStateOf("Übersicht") }
    var searchText by remember { mutableStateOf("") }
    var selectedCategory by remember { mutableStateOf("Alle") }
    // Null keeps the extra catalogue section closed in the overview; any non-null value opens it.
    var extraSection by remember { mutableStateOf<String?>(null) }
    // Setting this switches the whole screen to the detail view; clearing it returns to the list
    // with the other state kept.
    var selectedTarget by remember { mutableStateOf<AstroTarget?>(null) }
    // The search row picked in the list; its panel shows under the list.
    val selectedSearchTarget = remember { mutableStateOf<AstroTarget?>(null) }
    // Filled by the detail view through registerDetailBack with the action that closes its open
    // overlay.
    var detailBack by remember { mutableStateOf<(() -> Unit)?>(null) }

    // Only while a target is open is there a local back action, and that action returns to the
    // list.
    val localBack: (() -> Unit)? = remember(selectedTarget) {
        if (selectedTarget != null) ({ selectedTarget = null }) else null
    }
    // Runs after each successful composition, so the host always holds the current back action:
    // localBack when present, otherwise detailBack.
    SideEffect {
        onNestedBackChange(localBack ?: detailBack)
    }
    // Clears the host's back action when the screen leaves composition, so it never calls into a
    // screen that is gone.
    DisposableEffect(Unit) {
        onDispose { onNestedBackChange(null) }
    }

    val categories = listOf("Alle", "Galaxien", "Nebel", "Sternhaufen", "Milchstraße", "Sternbilder", "Planeten")
    // Filters in catalogue order: first by category, then by a case-insensitive substring of name,
    // id, aliases and constellation joined by spaces. The query is trimmed, so " m31 " finds a
    // target whose aliases contain "M31". "Nebel" also admits two fixed ids whatever their
    // category, and "Sternbilder" admits any target with a constellation.
    val filteredCatalog = remember(catalog, searchText, selectedCategory) {
        catalog.asSequence()
            .filter { target ->
                val categoryMatch = when (selectedCategory) {
                    "Galaxien" -> target.category == "galaxy"
                    "Nebel" -> target.category == "nebula" || target.id.equals("NGC1976", true) || target.id.equals("NGC6611", true)
                    "Planeten" -> target.category == "planet" || target.category == "moon"
                    "Sternhaufen" -> target.category == "cluster"
                    "Sternbilder" -> target.constellation.isNotBlank()
                    "Milchstraße" -> target.category == "milky_way"
                    else -> true
                }
                // A blank query leaves only the category test, so the list is never empty merely
                // because the search field is empty.
                categoryMatch && (
                    searchText.isBlank() ||
                        "${target.name} ${target.id} ${target.aliases.joinToString(" ")} ${target.constellation}"
                            .lowercase(Locale.ROOT)
                            .contains(searchText.trim().lowercase(Locale.ROOT))
                    )
            }
            .take(60)
            .toList()
    }
    // Featured cards use their own category mapping: "Nebel" and "Sternhaufen" also match by
    // subtitle, "Milchstraße" only by subtitle, and "Planeten" and "Sternbilder" give no cards at
    // all, which brings up the empty notice.
    val filteredMotifs = remember(motifs, selectedCategory, catalogById) {
        when (selectedCategory) {
            "Alle" -> motifs
            "Galaxien" -> motifs.filter { catalogById[it.id.uppercase(Locale.ROOT)]?.category == "galaxy" }
            "Nebel" -> motifs.filter { catalogById[it.id.uppercase(Locale.ROOT)]?.category == "nebula" || it.subtitle.contains("Nebel", ignoreCase = true) }
            "Sternhaufen" -> motifs.filter { catalogById[it.id.uppercase(Locale.ROOT)]?.category == "cluster" || it.subtitle.contains("Sternhaufen", ignoreCase = true) }
            "Milchstraße" -> motifs.filter { it.subtitle.contains("Milchstraße", ignoreCase = true) }
            else -> emptyList()
        }
    }

    // Copied into a local value so the compiler can smart-cast it; a delegated var cannot be
    // smart-cast.
    val selected = selectedTarget
    if (selected == null) {
        // For example, "Galaxien" gives "Galaxien entdecken"; the two categories whose label would
        // read oddly get their own titles.
        val categoryTitle = when (selectedCategory) {
            "Alle" -> "Wähle dein nächstes Himmelsmotiv"
            "Planeten" -> "Planeten entdecken"
            "Sternbilder" -> "Sternbilder entdecken"
            else -> "$selectedCategory entdecken"
        }

        Column(
            modifier = modifier.fillMaxSize().background(AstroBg).padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("HIMMELSMOTIVE", color = AstroCopper, fontSize = 10.sp, letterSpacing = 1.8.sp, fontWeight = FontWeight.Bold)
                    Text("Dein Astro-Atlas", color = AstroText, fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
                }
                // Shows the number of loaded catalogue entries, which stays 0 while loading.
                Text(catalog.size.toString(), color = AstroMuted, fontSize = 11.sp)
            }

            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(AstroCard).padding(4.dp),
            ) {
                // Each tab is a clickable box; the selected one is found by comparing its label
                // with `section`.
                listOf("Übersicht", "Suchen").forEach { tab ->
                    val selectedTab = section == tab
                    Box(Modifier.weight(1f)
                        .clip(RoundedCornerShape(9.dp))
                        .background(if (selectedTab) Color(0xFF3A291E) else Color.Transparent)
                        .clickable { section = tab }
                        .padding(vertical = 9.dp), contentAlignment = Alignment.Center) {
                        Text(tab, color = if (selectedTab) AstroLight else AstroMuted, fontSize = 13.sp, fontWeight = if (selectedTab) FontWeight.SemiBold else FontWeight.Normal)
                    }
                }
            }
            Spacer(Modifier.height(10.dp))

            // The search field exists only on the "Suchen" tab, but `searchText` survives a tab
            // switch and keeps filtering the catalogue section opened from the overview.
            if (section == "Suchen") {
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(AstroCard).padding(horizontal = 13.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("⌕", color = AstroLight, fontSize = 20.sp, modifier = Modifier.padding(end = 9.dp))
                    Box(Modifier.weight(1f)) {
                        // The hint is drawn under the text field in the same Box and disappears
                        // once the query has visible characters.
                        if (searchText.isBlank()) Text("Objekt, Katalognummer oder Sternbild", color = AstroMuted, fontSize = 13.sp)
                        BasicTextField(value = searchText, onValueChange = { searchText = it }, textStyle = TextStyle(color = AstroText, fontSize = 14.sp), singleLine = true, modifier = Modifier.fillMaxWidth())
                    }
                    // The clear control appears only for a non-blank query and empties it in one
                    // tap.
                    if (searchText.isNotBlank()) Text("×", color = AstroLight, modifier = Modifier.clickable { searchText = "" }.padding(start = 8.dp))
                }
                Spacer(Modifier.height(8.dp))
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp), contentPadding = PaddingValues(end = 4.dp)) {
                items(categories) { category -> CategoryChip(category, selectedCategory) { selectedCategory = it } }
            }
            Spacer(Modifier.height(8.dp))
            // The card's edit action is `onBack`, so editing the planning source leaves the atlas.
            PlanningSourceCard(
                projectName = project?.name,
                date = date,
                time = time,
                zone = zone,
                hasLocation = hasCameraPin,
                hasDateTime = hasPlannedDateTime,
                onEdit = onBack,
            )
            Spacer(Modifier.height(9.dp))

            // weight(1f) gives the lazy list the height left under the header rows, so it scrolls
            // inside a bounded area instead of measuring unbounded.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(bottom = 14.dp),
            ) {
                motifListContent(
                    searchText = searchText,
                    extraSection = extraSection,
                    filteredCatalog = filteredCatalog,
                    catalog = catalog,
                    section = section,
                    columns = columns,
                    catalogById = catalogById,
                    categoryTitle = categoryTitle,
                    filteredMotifs = filteredMotifs,
                    motifs = motifs,
                    tourTarget = tourTarget,
                    tourTargetModifier = tourTargetModifier,
                    date = date,
                    time = time,
                    zone = zone,
                    latitude = latitude,
                    longitude = longitude,
                    hasCameraPin = hasCameraPin,
                    hasPlannedDateTime = hasPlannedDateTime,
                    onAlign = onAlign,
                    onExtraSectionChange = { extraSection = it },
                    onTargetSelected = { selectedTarget = it },
                    onSearchTextChange = { searchText = it },
                    selectedSearchTarget = selectedSearchTarget,
                )
            }
        }
        // Ends the list branch; everything below builds the detail view for the selected target.
        return
    }

    // The detail view shows a picture only when the selected target is also a featured motif;
    // motif ids come from catalogue ids, so the exact comparison matches.
    val detailMotif = motifs.firstOrNull { it.id == selected.id }
    // Remembered without keys, so the detail view receives the same lambda instance on every
    // recomposition.
    val clearDetailSelection = remember { { selectedTarget = null } }
    val registerDetailBack = remember { { action: (() -> Unit)? -> detailBack = action } }
    // Recreated when the target or any planning input changes, so a tap computes the position for
    // the values on screen at that moment.
    val openPlanning = remember(selected, date, time, latitude, longitude, zone, onAlign) {
        {
            // The celestial position is computed at tap time from the target's catalogue
            // coordinates and handed to onAlign together with the planning inputs.
            onAlign(selected, date, time, zone, latitude, longitude, AstronomyMath.targetPosition(selected.id, selected.raHours, selected.decDegrees, date.atTime(time), latitude, longitude, zone))
        }
    }
    AtlasMotifDetail(
        target = selected,
        motif = detailMotif,
        catalog = catalog,
        project = project,
        initialCameraPlan = initialCameraPlan,
        date = date,
        time = time,
        zone = zone,
        latitude = latitude,
        longitude = longitude,
        hasLocation = hasCameraPin,
        onApplyArPose = onApplyArPose,
        onBack = clearDetailSelection,
        onNestedBackChange = registerDetailBack,
        onUse = openPlanning,
    )
}

private fun selectTargets(state: MutableState<List<AstroTarget>>): List<AstroTarget> {
    return state.value
}

// Looks the target up by its upper-cased name; yields null when the catalogue has no such target.
private fun featuredMotif(
    targets: Map<String, AstroTarget>,
    name: String,
    title: String,
    subtitle: String,
    imageUrl: String,
    rank: Int? = null,
    source: String = "NASA Image and Video Library",
): FeaturedMotif? {
    val target = targets[name.uppercase()] ?: return null
    return FeaturedMotif(target.id, title, subtitle, rank, imageUrl, source)
}

private fun currentQuery(state: MutableState<String>): String {
    return state.value
}

private fun currentFilter(state: MutableState<String>): String {
    return state.value
}

private fun currentSort(state: MutableState<String>): String {
    return state.value
}

private fun selectedTarget(state: MutableState<AstroTarget>): AstroTarget {
    return state.value
}

private fun previewTarget(state: MutableState<AstroTarget>): AstroTarget? {
    return state.value
}

private fun pendingAction(state: MutableState<(() -> Unit)?>): (() -> Unit)? {
    return state.value
}

private fun invokeOrDefault(
    onSelect: (() -> Unit) -> Unit,
    fallback: () -> Unit,
    state: MutableState<(() -> Unit)?>,
) {
    return onSelect(pendingAction(state) ?: fallback)
}

private fun computeTargetPosition(
    target: AstroTarget,
    date: LocalDate,
    time: LocalTime,
    latitude: Double,
    longitude: Double,
    zoneId: ZoneId,
    onPositioned: (AstroTarget, LocalDate, LocalTime, ZoneId, Double, Double, CelestialPosition) -> Unit,
) {
    val dateTime = date.atTime(time)
    val position =
        AstronomyMath.targetPosition(
            target.id,
            target.raHours,
            target.decDegrees,
            dateTime,
            latitude,
            longitude,
            zoneId,
        )
    return onPositioned(target, date, time, zoneId, latitude, longitude, position)
}


/**
 * The atlas list below the chips: featured picture cards in "Übersicht", catalog rows in "Suchen"
 * (and in "Übersicht" once the extra catalog section is open), then the panel of the picked row.
 */
private fun LazyListScope.motifListContent(
    searchText: String,
    extraSection: String?,
    filteredCatalog: List<AstroTarget>,
    catalog: List<AstroTarget>,
    section: String,
    columns: Int,
    catalogById: Map<String, AstroTarget>,
    categoryTitle: String,
    filteredMotifs: List<FeaturedMotif>,
    motifs: List<FeaturedMotif>,
    tourTarget: String?,
    tourTargetModifier: (String) -> Modifier,
    date: LocalDate,
    time: LocalTime,
    zone: ZoneId,
    latitude: Double,
    longitude: Double,
    hasCameraPin: Boolean,
    hasPlannedDateTime: Boolean,
    onAlign: (AstroTarget, LocalDate, LocalTime, ZoneId, Double, Double, CelestialPosition) -> Unit,
    onExtraSectionChange: (String?) -> Unit,
    onTargetSelected: (AstroTarget) -> Unit,
    onSearchTextChange: (String) -> Unit,
    selectedSearchTarget: MutableState<AstroTarget?>,
) {
      // While the catalogue is empty only this hint appears above the sections; the no-match
      // message below is kept off in that case.
      if (catalog.isEmpty()) {
        item { Text(text = "Himmelskatalog wird geladen …", modifier = Modifier.padding(14.dp), color = AstroMuted, fontSize = 12.sp) }
      }
      if (section == "\u00dcbersicht") {
        item {
          Column {
            Text(categoryTitle, color = AstroText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text(
              "Echte Aufnahmen \u00b7 antippen und in die Planung \u00fcbernehmen",
              modifier = Modifier.padding(top = 3.dp),
              color = AstroMuted,
              fontSize = 11.sp
            )
          }
        }
        // Featured picture cards, `columns` per row
        val rows = filteredMotifs.chunked(columns)
        // One lazy item per row of cards: with 7 motifs and 2 columns, `chunked` gives 4 rows, the
        // last holding a single card.
        items(
          rows.size,
          null,
          FeaturedMotifRowContentType(FeaturedMotifRowNoContentType, rows),
        ) { index ->
        val row = rows[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            row.forEach { motif ->
                val target = catalogById[motif.id]
                // Only the first visible featured motif carries the tour highlight.
                val highlighted = tourTarget == "atlas-featured" && motif.id == filteredMotifs.firstOrNull()?.id
                target?.let {
                    // Reading the shared selection here recomposes the card when the picked search
                    // row changes, so a featured card is marked when its target is also the
                    // selected search result.
                    val selected = selectedSearchTarget.value
                    FeaturedMotifCard(
                        motif = motif,
                        selected = selected?.id == it.id,
                        onOpen = remember(it) {
                            OpenFeaturedMotifDetail(it, onTargetSelected)
                        },
                        onUse = remember(it, date, time, latitude, longitude, zone, onAlign) {
                            AlignPlanToFeaturedMotif(
                                it,
                                date,
                                time,
                                latitude,
                                longitude,
                                zone,
                                onAlign,
                            )
                        },
                        modifier = Modifier.weight(1f).then(if (highlighted) tourTargetModifier("atlas-featured") else Modifier),
                    )
                }
            }
            // A lone card keeps half the width by filling the other half with a spacer.
            if (row.size == 1) {
                // The spacer takes the weight a second card would have, so a single card in the
                // last row is no wider than the cards above it.
                Spacer(modifier = Modifier.weight(1f))
            }
        }
        }
        item {
          // The empty notice shows only when the chosen category has no featured motif; the link
          // into the catalog is always shown and opens or closes the catalog section below.
          if (filteredMotifs.isEmpty()) {
            Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(AstroCard).padding(14.dp)) {
              Text("F\u00fcr diese Auswahl gibt es noch keine redaktionell gepr\u00fcfte Bildkarte.", color = AstroText, fontSize = 12.sp)
              Text(
                "Im Katalog kannst du passende Motive suchen.",
                modifier = Modifier.padding(top = 4.dp),
                color = AstroMuted,
                fontSize = 10.sp
              )
            }
          }
          Text(
            "Weitere Motive im Katalog",
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(AstroCard).clickable {
              // The query is cleared first, so an opened catalogue section is filtered only by the
              // chosen category.
              onSearchTextChange("")
              // Toggles the section: a closed section opens with the value "Katalog" and any open
              // value closes it.
              onExtraSectionChange(if (extraSection == null) "Katalog" else null)
            }.padding(13.dp),
            color = AstroLight,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
          )
        }
      }
      // The catalogue rows appear on the search tab, or in the overview once the extra section has
      // been opened.
      if (section != "\u00dcbersicht" || extraSection != null) {
        item {
          Text(
            if (searchText.isBlank()) "Katalog \u00b7 Suche bei Bedarf" else "Suchergebnisse \u00b7 maximal 60 angezeigt",
            color = AstroMuted,
            fontSize = 11.sp
          )
        }
        items(
          filteredCatalog.size,
          AtlasCatalogRowKey({ target: AstroTarget -> target.id }, filteredCatalog),
          AtlasCatalogRowContentType(AtlasCatalogRowNoContentType, filteredCatalog),
        ) { index ->
        val target = filteredCatalog[index]
        // Each row reads the shared selection, so picking one row recomposes the rows to move the
        // selected look.
        val selected = selectedSearchTarget.value
        SearchResultRow(
            target = target,
            selected = selected?.id == target.id,
            onClick = remember(target) {
                SelectCatalogTarget(target, selectedSearchTarget)
            },
        )
        }
        // The no-match message needs a loaded catalogue, so it never appears together with the
        // loading hint.
        if (filteredCatalog.isEmpty() && catalog.isNotEmpty()) {
          item { Text(text = "Keine passenden Motive gefunden. Prüfe Schreibweise oder Kategorie.", modifier = Modifier.padding(12.dp), color = AstroMuted, fontSize = 13.sp) }
        }
      }
      // Details for the currently selected target
      val target = selectedSearchTarget.value
      if (target != null) {
        // The key changes with the picked target, so the panel's remembered position and time
        // window are rebuilt for a new target; the panel is the last item, after the cards and the
        // catalogue rows.
        item(key = "selected-" + target.id) {
          SelectedTargetItem(target, date, time, latitude, longitude, zone, hasCameraPin, hasPlannedDateTime, motifs, onAlign, selectedSearchTarget)
        }
      }
}

/**
 * A pill chip that reports its own label when tapped; it looks active when the current selection
 * equals its label, and with distinct labels at most one chip is active.
 */
@Composable
private fun CategoryChip(label: String, selected: String, onSelect: (String) -> Unit) {
        // Exactly one chip is active when the selection equals one of the items.
        val active = selected == label
        Surface(
            modifier = Modifier.clickable(onClick = remember(label) { { onSelect(label) } }),
            shape = RoundedCornerShape(50),
            color = if (active) Color(0xFF3A291E) else AstroCard
        ) {
            Text(
                text = label,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                color = if (active) AstroLight else AstroMuted,
                fontSize = 11.sp
            )
        }
}

/** Label of the panel's main button. */
internal val useMotifButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Motiv in die Fotoplanung übernehmen", fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

/** Label of the panel's button that takes over the suggested time. */
internal val takeSuggestedTimeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Vorgeschlagene Zeit übernehmen", color = AstroLight, fontSize = 11.sp)
}

// Content of the list item that shows the currently selected target in the atlas.
@Composable
private fun LazyItemScope.SelectedTargetItem(
    target: AstroTarget,
    date: LocalDate,
    time: LocalTime,
    latitude: Double,
    longitude: Double,
    zone: ZoneId,
    hasLocation: Boolean,
    hasDateTime: Boolean,
    motifs: List<FeaturedMotif>,
    onTargetPositioned: (AstroTarget, LocalDate, LocalTime, ZoneId, Double, Double, CelestialPosition) -> Unit,
    selectedSearchTarget: MutableState<AstroTarget?>
) {
    // The image and credit come from the featured motif with the same id and stay null for a plain
    // catalogue target. The first callback recomputes the position for whatever date and time the
    // panel sends, which may be a suggested window rather than the planning time, and the second
    // clears the shared selection, which removes this list item.
    SelectedMotifPanel(
        target,
        date,
        time,
        latitude,
        longitude,
        zone,
        hasLocation,
        hasDateTime,
        motifs.firstOrNull { it.id == target.id }?.image,
        motifs.firstOrNull { it.id == target.id }?.credit,
        { selectedDate: LocalDate, selectedTime: LocalTime ->
            val position = AstronomyMath.targetPosition(
                target.id,
                target.raHours,
                target.decDegrees,
                selectedDate.atTime(selectedTime),
                latitude,
                longitude,
                zone
            )
            // The place and zone stay those of the planning source; only date and time can differ
            // from the planning values.
            onTargetPositioned(target, selectedDate, selectedTime, zone, latitude, longitude, position)
        },
        { selectedSearchTarget.value = null }
    )
}

/**
 * Summarises where the atlas takes its planning values from: project name or a generic header,
 * whether a location is set, and date and time as "dd.MM.yyyy" and "HH:mm", e.g. 21:05. When the
 * project gave no date or time, an extra line marks the values as preview defaults.
 */
@Composable
private fun PlanningSourceCard(
    projectName: String?,
    date: LocalDate,
    time: LocalTime,
    zone: ZoneId,
    hasLocation: Boolean,
    hasDateTime: Boolean,
    onEdit: () -> Unit
) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = AstroCard) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A blank project name counts as missing, so the generic header appears instead of
                // an empty name after the separator.
                Text(
                    projectName?.takeIf { it.isNotBlank() }?.let { "AUS FOTOPLANUNG \u00b7 $it" } ?: "AUS DEINER FOTOPLANUNG",
                    color = AstroCopper,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    "${if (hasLocation) "Standort \u00fcbernommen" else "Standort noch offen"}  \u00b7  ${date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))}  \u00b7  ${time.format(DateTimeFormatter.ofPattern("HH:mm"))}",
                    modifier = Modifier.padding(top = 3.dp),
                    color = AstroText,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (!hasDateTime) {
                    Text(
                        "Datum und Uhrzeit noch nicht festgelegt \u00b7 Standardwerte zur Vorschau",
                        color = AstroMuted,
                        fontSize = 9.sp
                    )
                }
            }
            // The edit link calls onEdit, which AstroAtlasScreen binds to leaving the atlas.
            Text(
                "\u00c4NDERN",
                modifier = Modifier.clickable(onClick = onEdit).padding(start = 8.dp),
                color = AstroLight,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * One featured picture card: the image area opens the motif and the button calls onUse. The credit
 * line prefers the credit of a downloaded NASA image and falls back to the motif's own credit, for
 * example while loading or for a bundled drawable, which reports null.
 */
@Composable
private fun FeaturedMotifCard(
    motif: FeaturedMotif,
    selected: Boolean,
    onOpen: () -> Unit,
    onUse: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Image loaded for this motif; reset whenever the motif changes.
    var image by remember(motif.id) { mutableStateOf<LoadedNasaImage?>(null) }
    Surface(modifier = modifier, shape = RoundedCornerShape(14.dp), color = if (selected) Color(0xFF2A2019) else AstroCard) {
        Column {
            // Only the picture area is clickable for opening; the text below the picture is not.
            Box(Modifier.fillMaxWidth().height(132.dp).clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)).clickable(onClick = onOpen)) {
                MotifImage(motif, Modifier.fillMaxSize(), onLoaded = { image = it })
                Surface(Modifier.align(Alignment.BottomEnd).padding(7.dp), shape = RoundedCornerShape(50), color = Color(0xB8000000)) {
                    Text("Ansehen", color = AstroText, fontSize = 10.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
                }
            }
            Column(Modifier.padding(horizontal = 11.dp, vertical = 9.dp)) {
                Text(motif.title, color = AstroText, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(motif.subtitle, color = AstroLight, fontSize = 11.sp, modifier = Modifier.padding(top = 3.dp))
                Text(
                    text = image?.credit ?: motif.credit,
                    color = AstroMuted,
                    fontSize = 8.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 5.dp),
                )
                // The button label is fixed text, and the tap goes straight to the onUse action
                // built by the caller.
                Button(
                    onClick = onUse,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    shape = RoundedCornerShape(9.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = AstroCopper, contentColor = Color(0xFF160F0B)),
                    contentPadding = PaddingValues(horizontal = 5.dp, vertical = 7.dp),
                ) { Text("Als Hero verwenden", maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold, fontSize = 9.sp) }
            }
        }
    }
}

// Content of the selected motif panel: title, location, times and the action buttons.
@Composable
private fun selectedMotifContent(
    hasSite: Boolean,
    date: LocalDate,
    time: LocalTime,
    zone: ZoneId,
    isConfirmed: Boolean,
    position: CelestialPosition,
    bestTime: LocalDateTime?,
    target: AstroTarget,
    imageCredit: String?,
    onSelect: (LocalDate, LocalTime) -> Unit,
    onClose: () -> Unit,
) {
    // Lays out header, planning line, direction, below-horizon hints, description, credit and the
    // two buttons from top to bottom.
    Column(Modifier.padding(13.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("AUSGEWÄHLTES MOTIV", color = AstroCopper, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                Text(target.name, Modifier.padding(top = 3.dp), color = AstroText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            }
            Text(target.id, color = AstroLight, fontSize = 12.sp)
            Text("×", Modifier.clickable(onClick = onClose).padding(start = 10.dp), color = AstroMuted, fontSize = 20.sp)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            if (hasSite) "Standort aus der Fotoplanung" else "Bitte Standort in der Fotoplanung festlegen",
            color = AstroMuted, fontSize = 11.sp,
        )
        // Without a planned date and time from the project the line is marked as a preview of
        // default values.
        Text(
            "${date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))} · ${time.format(DateTimeFormatter.ofPattern("HH:mm"))} · ${zone.id}" +
                if (isConfirmed) "" else " · Vorschau",
            Modifier.padding(top = 3.dp), color = AstroMuted, fontSize = 10.sp,
        )
        // Azimuth and altitude are rounded to whole degrees, e.g. 123.6° is shown as 124°.
        Text(
            "Blickrichtung zum Motiv: ${position.azimuth.roundToInt()}°  ·  Höhe ${position.altitude.roundToInt()}°",
            Modifier.padding(top = 5.dp), color = AstroLight, fontSize = 11.sp,
        )
        // An altitude of exactly 0° already counts as below the horizon.
        if (position.altitude <= 0.0) {
            Text("Dieses Motiv steht zur gewählten Uhrzeit unter dem Horizont.", Modifier.padding(top = 6.dp), color = Color(0xFFE8B38D), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            // With a suggested time the hint names it; without one the text depends on whether a
            // site exists, because SelectedMotifPanel searches for a window only with a location.
            Text(
                bestTime?.let { "Günstiger Zeitpunkt: ${it.format(DateTimeFormatter.ofPattern("dd.MM. · HH:mm"))} · höchster Stand im Zeitfenster" }
                    ?: if (hasSite) "In den nächsten 7 Tagen kein sichtbares Zeitfenster gefunden." else "Lege zuerst einen Standort fest, um passende Zeiten zu berechnen.",
                Modifier.padding(top = 3.dp), color = AstroMuted, fontSize = 10.sp,
            )
        }
        // Descriptions of 24 characters or fewer are left out here.
        target.description.takeIf { it.length > 24 }?.let {
            Text(it, Modifier.padding(top = 5.dp), color = AstroMuted, fontSize = 10.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        imageCredit?.let { Text("Aufnahme: $it", Modifier.padding(top = 3.dp), color = AstroMuted, fontSize = 8.sp) }
        Spacer(Modifier.height(9.dp))
        // The main button hands over the planning date and time unchanged.
        Button(
            { onSelect(date, time) }, Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = AstroCopper, contentColor = Color(0xFF160F0B)),
            contentPadding = PaddingValues(vertical = 11.dp),
        ) { useMotifButtonLabel() }
        // The second button appears only when a suggested time exists and passes its date and time
        // through dispatchDateTime.
        bestTime?.let { suggested ->
            TextButton({ dispatchDateTime(onSelect, suggested) }, Modifier.fillMaxWidth()) { takeSuggestedTimeLabel() }
        }
    }
}

/**
 * Zerlegt das LocalDateTime in Datum und Uhrzeit und reicht beide an den Setter weiter.
 */
private fun dispatchDateTime(
    setter: (LocalDate, LocalTime) -> Unit,
    value: LocalDateTime,
) = setter(value.toLocalDate(), value.toLocalTime())

/**
 * Shows a motif picture: a bundled drawable when the motif has one, otherwise a placeholder until
 * a remote image has loaded. onLoaded receives null for drawables and the loader's result for
 * remote pictures, which lets callers switch their credit text.
 */
@Composable
private fun MotifImage(
    motif: FeaturedMotif,
    modifier: Modifier = Modifier,
    // Wird mit dem geladenen Bild aufgerufen; bei lokalen Bildern mit null.
    onLoaded: (LoadedNasaImage?) -> Unit = {},
) {
    val context = LocalContext.current
    // Immer den aktuellsten Callback verwenden, ohne den Ladejob neu zu starten.
    val currentOnLoaded by rememberUpdatedState(onLoaded)
    // The motif id keys both the remembered image and the load effect, so a new motif restarts
    // loading and drops the old picture.
    val key = motif.id
    var remoteImage by remember(key) { mutableStateOf<LoadedNasaImage?>(null) }

    when {
        motif.image != null -> {
            Image(
                painter = painterResource(motif.image),
                contentDescription = "Echte astronomische Aufnahme: ${motif.title}",
                modifier = modifier,
                contentScale = ContentScale.Crop,
            )
            // Lokale Bilder brauchen kein Nachladen; der Callback erhält null.
            LaunchedEffect(key) { currentOnLoaded(null) }
        }

        else -> {
            // Cancelled and restarted whenever the motif id changes; the loader runs on the IO
            // dispatcher and its result, including null, is both stored and reported.
            LaunchedEffect(key) {
                remoteImage = withContext(Dispatchers.IO, LoadNasaMotifImage(context, motif))
                currentOnLoaded(remoteImage)
            }
            // While the result is null, including after a failed load, the placeholder stays on
            // screen.
            if (remoteImage != null) {
                Image(
                    bitmap = remoteImage!!.bitmap.asImageBitmap(),
                    contentDescription = "Echte NASA-Aufnahme: ${remoteImage!!.title}",
                    modifier = modifier,
                    contentScale = ContentScale.Crop,
                )
            } else {
                // Platzhalter, solange die NASA-Aufnahme lädt.
                Box(modifier.background(Color(0xFF090B11)), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("✦", color = AstroLight, fontSize = 26.sp)
                        Text("NASA-Aufnahme wird geladen", color = AstroMuted, fontSize = 9.sp)
                    }
                }
            }
        }
    }
}

internal suspend fun loadNasaMotif(context: Context, motif: FeaturedMotif): LoadedNasaImage? {
    return runCatching {
        // The cache folder is created when missing; an existing folder leaves mkdirs without
        // effect.
        val cacheDir = File(context.cacheDir, "astro-motifs").apply { mkdirs() }
        // Characters outside letters, digits, underscore and hyphen become underscores, so an id
        // such as "M 31/A" is cached as "M_31_A.jpg".
        val cacheFile = File(cacheDir, motif.id.replace(Regex("[^A-Za-z0-9_-]"), "_") + ".jpg")
        // A zero-length file is ignored, and a file that does not decode falls through to the
        // network path, whose download then overwrites it.
        if (cacheFile.exists() && cacheFile.length() > 0L) {
            BitmapFactory.decodeFile(cacheFile.absolutePath)?.let {
                // A cache hit carries the motif's own title and credit, not the metadata of the
                // image that was cached.
                return@runCatching LoadedNasaImage(it, motif.title, motif.credit, "https://images.nasa.gov/")
            }
        }

        // The query is form-encoded, so spaces become "+" in the search URL.
        val encodedQuery = URLEncoder.encode(motif.nasaQuery, "UTF-8")
        // Asks for at most 8 image results; those are the only candidates tried.
        val searchUrl = "https://images-api.nasa.gov/search?q=$encodedQuery&media_type=image&page_size=8"
        // An unsuccessful response or a missing body ends the search with null.
        val searchBody = fetchUrlBytes(searchUrl)?.toString(Charsets.UTF_8) ?: return@runCatching null
        // A response without a "collection.items" array also ends with null.
        val items = JSONObject(searchBody).optJSONObject("collection")?.optJSONArray("items") ?: return@runCatching null

        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            // Only the first metadata object of each result is consulted.
            val data = item.optJSONArray("data")?.optJSONObject(0) ?: continue
            // Only images without a copyright notice are used
            if (!data.isNull("copyright") && data.optString("copyright").isNotBlank()) continue
            val links = item.optJSONArray("links") ?: continue
            // Picks the first link on the NASA asset host that is a thumbnail, a medium rendition
            // or a JPEG; results without such a link are skipped.
            val imageUrl = (0 until links.length())
                .asSequence()
                .mapNotNull { links.optJSONObject(it)?.optString("href") }
                .firstOrNull {
                    it.startsWith("https://images-assets.nasa.gov/") &&
                        (it.contains("~thumb") || it.contains("~medium") || it.endsWith(".jpg"))
                } ?: continue
            // Once a candidate is chosen, a failed download or decode ends the whole search with
            // null instead of trying the next result.
            val bytes = fetchUrlBytes(imageUrl) ?: return@runCatching null
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@runCatching null
            // A failed cache write is ignored; the decoded image is still returned and the next
            // load downloads again.
            runCatching { cacheFile.writeBytes(bytes) }
            return@runCatching LoadedNasaImage(
                bitmap = bitmap,
                title = data.optString("title").ifBlank { motif.title },
                credit = listOf(
                    data.optString("center").ifBlank { "NASA" },
                    data.optString("secondary_creator").ifBlank { data.optString("photographer") }
                ).filter { it.isNotBlank() }.distinct().joinToString(" · "),
                pageUrl = data.optString("nasa_id").takeIf { it.isNotBlank() }
                    ?.let { "https://images.nasa.gov/details/$it.html" }
                    ?: "https://images.nasa.gov/"
            )
        }
        // Reached when no result qualified.
        null
    }.getOrNull()
}

/**
 * Performs a blocking HTTP GET and returns the body bytes, or null for a non-success status or a
 * missing body; network errors throw to the caller. It must be called off the main thread.
 */
private fun fetchUrlBytes(url: String): ByteArray? {
    val request = Request.Builder()
        .url(outsideAddress(url))
        .header("User-Agent", "LanveRiaPhotoCompanion/1.0")
        .build()
    // `use` closes the response on every path, including the early null return.
    nasaHttp.newCall(request).execute().use { response ->
        if (!response.isSuccessful) return null
        return response.body?.bytes()
    }
}

// Detail screen of one atlas target: motif image, sky globe, astronomical details,
// and the controls that open the full-screen globe and the AR camera.
@Composable
private fun AtlasMotifDetail(
    target: AstroTarget,
    motif: FeaturedMotif?,
    catalog: List<AstroTarget>,
    project: PhotoProject?,
    initialCameraPlan: CameraPlanState?,
    date: LocalDate,
    time: LocalTime,
    zone: ZoneId,
    latitude: Double,
    longitude: Double,
    hasLocation: Boolean,
    onApplyArPose: (ArCameraPose, AstroTarget, ZoneId) -> Unit,
    onBack: () -> Unit,
    onNestedBackChange: ((() -> Unit)?) -> Unit,
    onUse: () -> Unit
) {
    // The screen width decides the side padding below; the context serves the clipboard and the
    // toast.
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val uriHandler = LocalUriHandler.current

    // This and the following states are keyed on the target id, so opening another target resets
    // overlays, expansion and the loaded image.
    val showFullscreenGlobe = remember(target.id) {
        mutableStateOf(false)
    }
    // The inline and the fullscreen globe receive this same state object.
    val skyGlobeState = remember(target.id) {
        SkyGlobeState(target)
    }
    val motifImage = remember(target.id) {
        mutableStateOf<LoadedNasaImage?>(null)
    }
    val detailsExpanded = remember(target.id) {
        mutableStateOf(false)
    }
    val showArCamera = remember(target.id) {
        mutableStateOf(false)
    }

    // Back handler that closes whichever overlay is open, handed up to the host.
    val nestedBack: (() -> Unit)? = remember(showFullscreenGlobe.value, showArCamera.value) {
        // When both overlays are flagged, the fullscreen globe is closed first.
        when {
            showFullscreenGlobe.value -> {
                { showFullscreenGlobe.value = false }
            }
            showArCamera.value -> {
                { showArCamera.value = false }
            }
            else -> null
        }
    }

    // Reported to AstroAtlasScreen after each composition; null means no overlay is open.
    SideEffect {
        onNestedBackChange(nestedBack)
    }

    // Clears the parent's stored action when the detail view leaves.
    DisposableEffect(Unit) {
        onDispose {
            onNestedBackChange(null)
        }
    }

    // Without a project a new one is created for the target; either way the copy is set to star
    // mode with the target's id, name and coordinates. Keyed on project id and target id only, so
    // other project edits do not rebuild it while the detail is open.
    val planProject = remember(project?.id, target.id) {
        val base = project ?: PhotoProject(name = "Astroplanung · ${target.name}")
        base.copy(astronomyMode = "STARS", celestialTargetId = target.id, celestialTargetName = target.name, celestialRaHours = target.raHours, celestialDecDegrees = target.decDegrees)
    }

    // Recomputed only when the target or a planning input changes.
    val position = remember(target.id, date, time, latitude, longitude, zone) {
        AstronomyMath.targetPosition(target.id, target.raHours, target.decDegrees, date.atTime(time), latitude, longitude, zone)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AstroBg)
            .padding(horizontal = if (configuration.screenWidthDp >= 700) 28.dp else 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 5.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("HIMMELSMOTIV", color = AstroCopper, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
                // The featured title wins over the catalogue name.
                Text(motif?.title ?: target.name, color = AstroText, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }

            Text(target.id, color = AstroLight, fontSize = 11.sp)
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Only featured motifs have a picture block; plain catalogue targets start directly
            // with the globe.
            if (motif != null) {
                Box(modifier = Modifier.fillMaxWidth().height(205.dp).clip(RoundedCornerShape(15.dp)), contentAlignment = Alignment.TopStart) {
                    MotifImage(motif, Modifier.fillMaxSize()) { motifImage.value = it }
                    Surface(modifier = Modifier.align(Alignment.BottomStart).padding(8.dp), shape = RoundedCornerShape(50), color = Color(0xB8000000)) {
                        Text("NASA-Bild", color = AstroText, fontSize = 9.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
                    }
                }
                // A downloaded picture's credit replaces the motif credit once MotifImage reports
                // it.
                val credit = motifImage.value?.let { "Bild: ${it.credit}" } ?: motif.credit
                Text(credit, color = AstroMuted, fontSize = 9.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The source link appears only after a remote picture loaded; bundled drawables
                // report null and get no link.
                if (motifImage.value != null) {
                    Text("Bildquelle öffnen ↗", color = AstroLight, fontSize = 10.sp, modifier = Modifier.clickable {
                    runCatching {
                        // runCatching keeps a failure to open the link, such as a missing browser,
                        // from crashing the screen.
                        uriHandler.openUri(outsideAddress(motifImage.value!!.pageUrl))
                    }
                })
                }
            }

            // Remembered with the state object as key, giving the globe a stable callback that
            // only opens the fullscreen dialog.
            val openGlobe = remember(showFullscreenGlobe) {
                {
                showFullscreenGlobe.value = true
            }
            }
            InteractiveSkyGlobe(target, catalog, Modifier, skyGlobeState, false, openGlobe)

            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = AstroCard) {
                Column(modifier = Modifier.padding(13.dp), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                    Text("${target.name} · ${target.id}", color = AstroText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    // Each part is dropped when empty: a blank or "Other"/"other" type, a
                    // constellation abbreviation with no known name, or a missing distance.
                    val detailParts = listOfNotNull(
                        target.type.takeUnless { it.isBlank() || it == "Other" || it == "other" }?.let { friendlyObjectType(it) },
                        constellationName(target.constellation)?.let { "Sternbild: $it" },
                        targetDistance(target)?.let { "Entfernung: $it" }
                    )
                    if (detailParts.isNotEmpty()) {
                        Text(detailParts.joinToString("  ·  "), color = AstroLight, fontSize = 11.sp, modifier = Modifier.padding(top = 5.dp))
                    }
                    Text("Planungszeit: ${date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))} · ${time.format(DateTimeFormatter.ofPattern("HH:mm"))} · ${zone.id}", color = AstroMuted, fontSize = 10.sp, modifier = Modifier.padding(top = 8.dp))

                    // Without a pin the position is computed for the fallback coordinate, which
                    // the suffix marks.
                    Text(
                        "Richtung ${position.azimuth.roundToInt()}° · Höhe ${position.altitude.roundToInt()}°${if (hasLocation) "" else " · Standardstandort"}",
                        color = AstroLight,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                    // Colour and wording depend on the sign of the altitude; exactly 0° counts as
                    // below the horizon.
                    Text(
                        if (position.altitude > 0) "Motiv über dem Horizont" else "Motiv steht zu dieser Zeit unter dem Horizont",
                        color = Color(if (position.altitude > 0) 0xFF9ACB98 else 0xFFE8B38D),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 5.dp)
                    )

                    HorizontalDivider(modifier = Modifier.padding(top = 9.dp), color = AstroLine)

                    val toggleDetails = remember(detailsExpanded) {
                        {
                        detailsExpanded.value = !detailsExpanded.value
                    }
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = toggleDetails)
                            .padding(vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text("Astronomische Details", color = AstroLight, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Text(if (detailsExpanded.value) "⌃" else "⌄", color = AstroLight, fontSize = 18.sp)
                    }

                    if (detailsExpanded.value) {
                        // Locale.US keeps a dot as decimal separator in the copied text, whatever
                        // the device language.
                        val raText = String.format(Locale.US, "%.3f", target.raHours)
                        // The plus flag always writes a sign, e.g. 41.2691 gives "+41.269".
                        val decText = String.format(Locale.US, "%+.3f", target.decDegrees)
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                            Text("Rektaszension (RA): $raText h", color = AstroMuted, fontSize = 11.sp, modifier = Modifier.weight(1f))
                            // Copies a plain-text line such as "RA 5.500 h, Dec +41.269°, J2000"
                            // and confirms with a short toast; a missing clipboard service skips
                            // the copy but still shows the toast.
                            val copyCoordinates = remember(context, target, raText, decText) {
                                {
                                val clipboard = context.getSystemService(ClipboardManager::class.java)
                                clipboard?.setPrimaryClip(ClipData.newPlainText("RA/Dec · ${target.name}", "RA $raText h, Dec $decText°, J2000"))
                                Toast.makeText(context, "Himmelskoordinaten kopiert.", Toast.LENGTH_SHORT).show()
                            }
                            }
                            TextButton(onClick = copyCoordinates, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) { Text("Kopieren") }
                        }

                        Text("Deklination (Dec): $decText°", color = AstroMuted, fontSize = 11.sp)
                        Text("Koordinatenepoche: J2000", color = AstroMuted, fontSize = 11.sp)

                        // The German locale writes a decimal comma, so 3.44 shows as "3,4 mag".
                        target.magnitude?.let { Text("Helligkeit: ${String.format(Locale.GERMANY, "%.1f", it)} mag", color = AstroMuted, fontSize = 11.sp) }
                        target.size.takeIf { it.isNotBlank() }?.let { Text("Scheinbare Größe: $it", color = AstroMuted, fontSize = 11.sp) }
                        target.source.takeIf { it.isNotBlank() }?.let { Text("Katalogquelle: $it", color = AstroMuted, fontSize = 11.sp) }

                        // Descriptions of 16 characters or fewer and the placeholder values listed
                        // here are hidden.
                        if (target.description.length > 16 && target.description !in listOf("Other", "*", "**")) {
                            Text(target.description, color = AstroMuted, fontSize = 11.sp, lineHeight = 15.sp, modifier = Modifier.padding(top = 3.dp))
                        }
                    }
                }
            }

            Button(
                onClick = { showArCamera.value = true },
                modifier = Modifier
                    .fillMaxWidth(),
                shape = RoundedCornerShape(11.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AstroCard, contentColor = AstroLight),
                contentPadding = PaddingValues(vertical = 12.dp)
            ) {
                Text("AR-Kamera")
            }

            // Hands off to planning through the onUse lambda built in AstroAtlasScreen, which
            // computes the target position at tap time.
            Button(
                onClick = onUse,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 18.dp),
                shape = RoundedCornerShape(11.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AstroCopper, contentColor = Color(0xFF160F0B)),
                contentPadding = PaddingValues(vertical = 13.dp)
            ) {
                Text("Planung verwenden")
            }
        }
    }

    // The AR camera starts from the camera plan's azimuth and tilt, then the project's, and
    // finally the target's computed azimuth and a level tilt; applying a pose reports it and
    // closes the dialog.
    if (showArCamera.value) {
        AstroArCameraDialog(
            project = planProject,
            mode = "STARS",
            latitude = latitude,
            longitude = longitude,
            azimuthDegrees = initialCameraPlan?.azimuthDegrees ?: project?.cameraAzimuthDegrees ?: position.azimuth,
            tiltDegrees = initialCameraPlan?.tiltDegrees ?: project?.cameraTiltDegrees ?: 0.0,
            plannedHorizontalFov = initialCameraPlan?.fovDegrees,
            plannedVerticalFov = null,
            date = date,
            time = time,
            zone = zone,
            onApply = { pose ->
                onApplyArPose(pose, target, zone)
                showArCamera.value = false
            },
            onDismiss = {
                showArCamera.value = false
            }
        )
    }

    if (showFullscreenGlobe.value) {
        // Platform default width is switched off, so the globe dialog fills the whole screen.
        Dialog(onDismissRequest = { showFullscreenGlobe.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF08090D)) {
                // Here the globe's callback closes the dialog, whereas the inline globe's callback
                // opens it.
                InteractiveSkyGlobe(target, catalog, Modifier, skyGlobeState, true) { showFullscreenGlobe.value = false }
            }
        }
    }
}

/**
 * One catalogue row: name, then id, category and constellation with blanks left out and
 * underscores shown as spaces ("milky_way" becomes "milky way"); the selected row gets a darker
 * surface and a tag.
 */
@Composable
private fun SearchResultRow(
    target: AstroTarget,
    selected: Boolean,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = if (selected) Color(0xFF2A2019) else AstroCard
    ) {
        Row(Modifier.padding(horizontal = 13.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(target.name, color = AstroText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Text(listOf(target.id, target.category.replace('_', ' '), target.constellation).filter { it.isNotBlank() }.joinToString(" · "),
                    color = AstroLight, fontSize = 10.sp, modifier = Modifier.padding(top = 3.dp), overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            if (selected) Text("AUSGEWÄHLT", color = AstroLight, fontSize = 8.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Panel for the picked search row: it computes the target's position at the planning time and,
 * with a location and the target below the horizon, searches for a later visible time. Its main
 * button sends either the planning time or that suggestion; the clear button removes only the
 * selection.
 */
@Composable
private fun SelectedMotifPanel(
    target: AstroTarget,
    date: LocalDate,
    time: LocalTime,
    latitude: Double,
    longitude: Double,
    zone: ZoneId,
    hasLocation: Boolean,
    hasDateTime: Boolean,
    image: Int?,
    credit: String?,
    onUse: (LocalDate, LocalTime) -> Unit,
    onClear: () -> Unit
) {
    // Computed only when the target or a planning input changes.
    val position = remember(target.id, date, time, latitude, longitude, zone) {
        AstronomyMath.targetPosition(target.id, target.raHours, target.decDegrees, date.atTime(time), latitude, longitude, zone)
    }
    val altitude = position.altitude
    // Without a location, or when the target is already up, no window is searched. Otherwise the
    // 48 half-hour steps after the planning time are checked, e.g. 22:30 up to 22:00 the next day,
    // and if none is above the horizon, days 1 to 7 are scanned from midnight, taking the first
    // day with a visible step.
    val visibleTime = remember(target.id, date, time, latitude, longitude, zone, hasLocation, altitude) {
        // Picks the 30-minute step with the greatest altitude above the horizon, or null if none is above it.
        fun highestVisible(start: LocalDateTime, steps: Int): LocalDateTime? =
            (1..steps).map { start.plusMinutes(it * 30L) }
                .map { it to AstronomyMath.targetPosition(target.id, target.raHours, target.decDegrees, it, latitude, longitude, zone).altitude }
                .filter { it.second > 0.0 }
                .maxByOrNull { it.second }
                ?.first

        // The elvis belongs to the else branch, so the seven-day scan runs only when the first 24
        // hours found nothing, and never when the guard returned null.
        if (!hasLocation || position.altitude > 0.0) null else highestVisible(date.atTime(time), 48)
            ?: (1L..7L).asSequence().mapNotNull { offset ->
                highestVisible(date.plusDays(offset).atStartOfDay(), 48)
            }.firstOrNull()
    }
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = AstroCard) {
        Column(Modifier.padding(13.dp)) {
            Surface(modifier = Modifier.fillMaxWidth().height(96.dp), shape = RoundedCornerShape(12.dp), color = Color(0xFF0B1114)) {
                Box(contentAlignment = Alignment.Center) {
                    // Targets without a bundled image get the drawn crescent scene instead.
                    if (image != null) Image(painterResource(image), contentDescription = target.name, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                    else MoonScene(size = 76.dp)
                }
            }
            selectedMotifContent(
                hasSite = hasLocation, date = date, time = time, zone = zone, isConfirmed = hasDateTime, position = position,
                bestTime = visibleTime, target = target, imageCredit = credit, onSelect = onUse, onClose = onClear,
            )
            Text(target.name, color = AstroText, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 11.dp))
            // Without a featured credit a fixed placeholder line is shown.
            Text(credit ?: "Offizielles Katalogmotiv folgt noch", color = AstroLight, fontSize = 10.5.sp, modifier = Modifier.padding(top = 3.dp))
            Text(listOf(target.category.replace('_', ' '), target.constellation, target.id).filter { it.isNotBlank() }.joinToString(" · "),
                color = AstroLight, fontSize = 10.sp, modifier = Modifier.padding(top = 5.dp))
            Row(Modifier.fillMaxWidth().padding(top = 11.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                InfoBlock("Größe", target.size.ifBlank { "—" }, Modifier.weight(1f))
                InfoBlock("Helligkeit", target.magnitude?.let { String.format(Locale.GERMANY, "%.1f mag", it) } ?: "—", Modifier.weight(1f))
                // Exactly 0.0 for both coordinates, which is also what the catalogue reader stores
                // for missing values, is shown as "—".
                InfoBlock("RA/Dec", if (target.raHours == 0.0 && target.decDegrees == 0.0) "—" else "RA ${target.formattedRa} · Dec ${target.formattedDec}", Modifier.weight(1f))
            }
            // toInt truncates toward zero instead of rounding, so 12.7° shows as 12° and -0.4° as
            // 0°.
            Text(if (!hasLocation) "Für Höhe und Azimut braucht der Katalog GPS."
                else "Jetzt: Alt. ${altitude.toInt()}° · Az. ${position.azimuth.toInt()}° ${position.cardinalDirection} · ${if (altitude > 0) "sichtbar" else "unter Horizont"}",
                color = Color(0xFF9FD7D2), fontSize = 10.5.sp, modifier = Modifier.padding(top = 12.dp))
            // Cases are tested in order, so a target that is visible now never shows a later
            // window even when one was computed.
            Text(when {
                !hasLocation -> "Sichtbarkeitsfenster braucht GPS"
                altitude > 0.0 -> "Fenster heute: jetzt sichtbar"
                visibleTime != null -> "Fenster: ${visibleTime.formatHour(hasDateTime)}"
                else -> "Keine Sichtbarkeit in 7 Tagen"
            }, color = Color(0xFFFFBC42), fontSize = 10.5.sp)
            // The button is enabled with GPS when the target is visible now or a later window was
            // found.
            val pointOptimizable = hasLocation && (altitude > 0.0 || visibleTime != null)
            // With a location and the target up, the planning values are kept; otherwise the
            // suggested window is used when found; otherwise the planning values remain.
            val targetDate = when {
                hasLocation && altitude > 0.0 -> date
                visibleTime != null -> visibleTime.toLocalDate()
                else -> date
            }
            val targetTime = when {
                hasLocation && altitude > 0.0 -> time
                visibleTime != null -> visibleTime.toLocalTime()
                else -> time
            }
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Disabled without a location or without a visible moment, so it never sends a
                // time the panel has not checked.
                Button(
                    onClick = { onUse(targetDate, targetTime) },
                    modifier = Modifier.weight(1f),
                    enabled = pointOptimizable,
                    shape = RoundedCornerShape(999.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AstroLight,
                        contentColor = AstroCard
                    )
                ) { Text("Im Profi optimieren", fontWeight = FontWeight.Bold) }
                OutlinedButton(onClick = onClear, modifier = Modifier.weight(1f), shape = RoundedCornerShape(999.dp)) { Text("Suche löschen") }
            }
            // For example, a window found on the next day makes targetDate differ from the
            // planning date and selects the second message.
            Text(when {
                pointOptimizable && targetDate == date -> "Motiv, Datum und Uhrzeit werden übernommen und der Profi-Tab geöffnet."
                targetDate != date -> "GPS, Motiv, Datum und Uhrzeit werden übernommen und der Profi-Tab geöffnet."
                else -> "Suche löschen entfernt nur den Motivpunkt; Standort bleibt für Mond/Wetter erhalten."
            }, color = AstroLight, fontSize = 10.sp, modifier = Modifier.padding(top = 8.dp))
        }
    }
}

/**
 * Decorative night-sky picture with a crescent moon, shown when a motif has no image of its own.
 */
@Composable
private fun MoonScene(size: Dp) {
    // The radius is 34% of the shorter side, about 25.8 dp for a 76 dp canvas.
    Canvas(Modifier.size(size)) {
        val radius = this.size.minDimension * 0.34f
        drawCircle(Color(0xFFE8DCC8), radius, center)
        // A disc in the background colour, moved right and up by part of the radius, covers most
        // of the lit disc and leaves a crescent.
        drawCircle(Color(0xFF0B1114), radius, center + Offset(radius * 0.45f, -radius * 0.2f))
        // Four small dots at fixed fractions of the canvas size act as stars.
        listOf(0.1f to 0.2f, 0.85f to 0.15f, 0.9f to 0.8f, 0.15f to 0.85f).forEach { (x, y) ->
            drawCircle(Color(0xFFF2E8D5), 1.2.dp.toPx(), Offset(this.size.width * x, this.size.height * y))
        }
    }
}

/** A small label/value tile of the selected-motif panel. */
@Composable
private fun InfoBlock(label: String, value: String, modifier: Modifier) {
    // Label and value stacked in a rounded tile; the value wraps to two lines at most.
    Surface(modifier = modifier, shape = RoundedCornerShape(10.dp), color = Color(0xFF221C17)) {
        Column(Modifier.padding(horizontal = 9.dp, vertical = 7.dp)) {
            // Upper-casing with the German locale keeps umlauts correct, e.g. "Größe" becomes
            // "GRÖSSE".
            Text(label.uppercase(Locale.GERMANY), color = AstroMuted, fontSize = 8.sp, fontWeight = FontWeight.Bold)
            Text(value, color = AstroText, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
        }
    }
}

/**
 * The visibility window as text: with a planned date and time only the day and hour
 * ("dd.MM. · HH:mm"), otherwise with the weekday, since the window is counted from a preview time.
 */
private fun LocalDateTime.formatHour(hasDateTime: Boolean): String =
    format(DateTimeFormatter.ofPattern(if (hasDateTime) "dd.MM. · HH:mm" else "EEE dd.MM. · HH:mm", Locale.GERMANY))

/** Right ascension as hours and minutes, e.g. 5.588 h gives "5h 35m". */
private val AstroTarget.formattedRa: String
    get() {
        // The value is rounded to whole minutes and taken modulo 1440, so 23.999 h becomes 0 and
        // reads "0h 0m", and a negative value wraps into the range as well.
        val minutes = (raHours * 60.0).roundToInt().mod(24 * 60)
        return "${minutes / 60}h ${minutes % 60}m"
    }

/** Declination as degrees and arc minutes, e.g. -5.391° gives "-5° 23′". */
private val AstroTarget.formattedDec: String
    get() {
        // The sign is taken from the original value and the size from its absolute value, so -0.5°
        // gives "-0° 30′", which whole-degree division of the signed value would show without a
        // minus.
        val minutes = (abs(decDegrees) * 60.0).roundToInt()
        return "${if (decDegrees < 0) "-" else "+"}${minutes / 60}° ${minutes % 60}′"
    }

/** German label of a catalogue object type; an unknown type is shown as written. */
private fun friendlyObjectType(type: String): String = when (type.trim().lowercase(Locale.ROOT)) {
    "galaxy", "spiral galaxy" -> "Galaxie"
    "elliptical galaxy" -> "Elliptische Galaxie"
    "nebula", "emission nebula" -> "Emissionsnebel"
    "reflection nebula" -> "Reflexionsnebel"
    "dark nebula" -> "Dunkelnebel"
    "planetary nebula" -> "Planetarischer Nebel"
    "supernova remnant" -> "Supernovaüberrest"
    "open cluster" -> "Offener Sternhaufen"
    "globular cluster" -> "Kugelsternhaufen"
    "milky way" -> "Milchstraße"
    "planet" -> "Planet"
    "moon" -> "Mond"
    else -> type
}

/** German name of an IAU constellation abbreviation; null when blank or unknown. */
private fun constellationName(abbr: String): String? = mapOf(
    "And" to "Andromeda", "Aql" to "Adler", "Aqr" to "Wassermann", "Ari" to "Widder", "Aur" to "Fuhrmann",
    "Boo" to "Bärenhüter", "Cam" to "Giraffe", "Cnc" to "Krebs", "CVn" to "Jagdhunde", "CMa" to "Großer Hund",
    "CMi" to "Kleiner Hund", "Cap" to "Steinbock", "Car" to "Kiel des Schiffs", "Cas" to "Kassiopeia", "Cen" to "Zentaur",
    "Cep" to "Kepheus", "Cet" to "Walfisch", "Com" to "Haar der Berenike", "CrB" to "Nördliche Krone", "Cru" to "Kreuz des Südens",
    "Cyg" to "Schwan", "Del" to "Delfin", "Dor" to "Schwertfisch", "Dra" to "Drache", "Eri" to "Eridanus",
    "Gem" to "Zwillinge", "Her" to "Herkules", "Hya" to "Wasserschlange", "Leo" to "Löwe", "Lep" to "Hase",
    "Lib" to "Waage", "Lyr" to "Leier", "Mon" to "Einhorn", "Oph" to "Schlangenträger", "Ori" to "Orion",
    "Peg" to "Pegasus", "Per" to "Perseus", "Psc" to "Fische", "PsA" to "Südlicher Fisch", "Sgr" to "Schütze",
    "Sco" to "Skorpion", "Sct" to "Schild", "Ser" to "Schlange", "Tau" to "Stier", "Tri" to "Dreieck",
    "UMa" to "Großer Bär", "UMi" to "Kleiner Bär", "Vir" to "Jungfrau", "Vul" to "Fuchs",
)[abbr.trim()]

/** Display distance of a target, from its catalogue entry; null when the entry has none. */
private fun targetDistance(target: AstroTarget): String? = target.distance?.takeIf { it.isNotBlank() }
