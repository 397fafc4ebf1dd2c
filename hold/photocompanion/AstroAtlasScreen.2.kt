package de.lanveria.photocompanion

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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val AstroBg = Color(0xFF0D0C0B)
internal val AstroCard = Color(0xFF191613)
internal val AstroMuted = Color(0xFFB8B0A9)
internal val AstroLight = Color(0xFFD19A70)
private val AstroCopper = Color(0xFFB8794F)
private val AstroText = Color(0xFFF2EEE9)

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
    // Grid columns by width: 1000 dp or more gives 4, 700 dp or more gives 3, otherwise 2.
    val columns = when {
        configuration.screenWidthDp >= 1_000 -> 4
        configuration.screenWidthDp >= 700 -> 3
        else -> 2
    }
    var catalog by remember { mutableStateOf(emptyList<AstroTarget>()) }
    LaunchedEffect(Unit) {
        // The catalog loads once on the IO dispatcher. Until it finishes, catalog, motifs and
        // search results are all empty.
        catalog = withContext(Dispatchers.IO) { context.loadCatalog() }
    }
    val plannedDate = remember(project?.plannedDate) {
        project?.plannedDate?.takeIf(String::isNotBlank)?.let {
            runCatching { LocalDate.parse(it) }.getOrNull()
        }
    }
    val plannedTime = remember(project?.captureStartTime) {
        // take(5) keeps only "HH:mm", so "21:30:45" parses as 21:30. A value that still fails to
        // parse becomes null and falls through to the next source.
        project?.captureStartTime?.takeIf(String::isNotBlank)?.take(5)?.let {
            runCatching { LocalTime.parse(it) }.getOrNull()
        }
    }
    // Precedence for date, time and place is planning seed, then project, then a fixed default.
    val date = planningSeed?.date ?: plannedDate ?: LocalDate.now()
    val time = planningSeed?.time ?: plannedTime ?: LocalTime.of(22, 0)
    // This remember runs only when planningSeed has no zone. A blank or unparseable project zone
    // id falls back to the system default zone instead of throwing.
    val zone = planningSeed?.zone ?: remember(project?.astronomyZoneId) {
        runCatching {
            ZoneId.of(project?.astronomyZoneId?.takeIf { it.isNotBlank() } ?: ZoneId.systemDefault().id)
        }.getOrDefault(ZoneId.systemDefault())
    }
    // Each source is range-checked on its own, so an out-of-range seed value falls back to the
    // project value and then to the fixed coordinates rather than being used.
    val latitude = planningSeed?.latitude?.takeIf { it in -90.0..90.0 }
        ?: project?.cameraLatitude?.takeIf { it in -90.0..90.0 }
        ?: 51.1657
    val longitude = planningSeed?.longitude?.takeIf { it in -180.0..180.0 }
        ?: project?.cameraLongitude?.takeIf { it in -180.0..180.0 }
        ?: 10.4515
    // Any planning seed counts as a pin, even one whose coordinates were rejected above. A project
    // needs both coordinates to count.
    val hasCameraPin = planningSeed != null || (
        project?.cameraLatitude != null && project?.cameraLongitude != null
    )
    val hasPlannedDateTime = plannedDate != null || plannedTime != null
    // Keys are upper-cased with Locale.ROOT so lookups by upper-cased id match whatever casing the
    // catalog uses. With duplicate ids, associateBy keeps the last entry.
    val catalogById = remember(catalog) { catalog.associateBy { it.id.uppercase(Locale.ROOT) } }

    // Ids here are looked up as written, so they must already be upper-case to match catalogById.
    // A motif whose id is missing from the catalog yields null and is dropped by listOfNotNull.
    // Until the catalog loads, this list is empty.
    val motifs = remember(catalogById) {
        fun motif(
            id: String, name: String, subtitle: String, description: String,
            prominentImageRes: Int? = null,
            imageCredit: String? = null,
        ) = catalogById[id]?.let {
            FeaturedMotif(it, name, subtitle, description, prominentImageRes, imageCredit)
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

    var section by remember { mutableStateOf("Übersicht") }
    var searchText by remember { mutableStateOf("") }
    var selectedCategory by remember { mutableStateOf("Alle") }
    var extraSection by remember { mutableStateOf<String?>(null) }
    var selectedTarget by remember { mutableStateOf<AstroTarget?>(null) }
    var detailBack by remember { mutableStateOf<(() -> Unit)?>(null) }

    // A back action exists only while a target is selected. It returns to the list by clearing the
    // selection.
    val localBack: (() -> Unit)? = remember(selectedTarget) {
        if (selectedTarget != null) ({ selectedTarget = null }) else null
    }
    // Runs after every successful composition. A selected target's own back action takes priority
    // over the one registered by the detail view.
    SideEffect {
        onNestedBackChange(localBack ?: detailBack)
    }
    // Clears the nested back handler when this screen leaves composition, so the caller is not
    // left holding a stale lambda.
    DisposableEffect(Unit) {
        onDispose { onNestedBackChange(null) }
    }

    val categories = listOf("Alle", "Galaxien", "Nebel", "Sternhaufen", "Milchstraße", "Sternbilder", "Planeten")
    // Search is a case-insensitive substring match over name, id, aliases and constellation, with
    // the query trimmed. Results are capped at 60, so "Suchen" never lists more than 60 entries.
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
    // "Planeten" and "Sternbilder" fall to the else branch and show no featured motifs.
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

    val selected = selectedTarget
    if (selected == null) {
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
                // Shows the size of the whole catalog, not the filtered count.
                Text(catalog.size.toString(), color = AstroMuted, fontSize = 11.sp)
            }

            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(AstroCard).padding(4.dp),
            ) {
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

            if (section == "Suchen") {
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(AstroCard).padding(horizontal = 13.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("⌕", color = AstroLight, fontSize = 20.sp, modifier = Modifier.padding(end = 9.dp))
                    Box(Modifier.weight(1f)) {
                        // The placeholder sits under the text field in the same Box and is shown
                        // only while the query is blank.
                        if (searchText.isBlank()) Text("Objekt, Katalognummer oder Sternbild", color = AstroMuted, fontSize = 13.sp)
                        BasicTextField(value = searchText, onValueChange = { searchText = it }, textStyle = TextStyle(color = AstroText, fontSize = 14.sp), singleLine = true, modifier = Modifier.fillMaxWidth())
                    }
                    if (searchText.isNotBlank()) Text("×", color = AstroLight, modifier = Modifier.clickable { searchText = "" }.padding(start = 8.dp))
                }
                Spacer(Modifier.height(8.dp))
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp), contentPadding = PaddingValues(end = 4.dp)) {
                items(categories) { category -> CategoryChip(category, selectedCategory) { selectedCategory = it } }
            }
            Spacer(Modifier.height(8.dp))
            PlanningSourceCard(
                projectName = project?.name,
                date = date,
                time = time,
                zone = zone,
                hasCameraPin = hasCameraPin,
                hasPlannedDateTime = hasPlannedDateTime,
                onOpenProject = onBack,
            )
            Spacer(Modifier.height(9.dp))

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
                )
            }
        }
        // Returning early keeps the list and the detail view from ever being composed together.
        return
    }

    // Null when the selected target is not one of the featured motifs. The detail view then gets
    // no motif data.
    val detailMotif = motifs.firstOrNull { it.id == selected.id }
    // Remembered once so the lambda identity stays stable and does not make the detail view
    // recompose.
    val clearDetailSelection = remember { { selectedTarget = null } }
    // The detail view reports its own back action through this. It is used only when no
    // target-level back applies.
    val registerDetailBack = remember { { action: (() -> Unit)? -> detailBack = action } }
    // Rebuilt whenever an input changes, so planning always uses the current date, place and zone.
    // The celestial position is computed at click time, not during composition.
    val openPlanning = remember(selected, date, time, latitude, longitude, zone, onAlign) {
        {
            onAlign(selected, date, time, zone, latitude, longitude, CelestialPosition.fromTarget(selected, date, time, zone))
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
        hasCameraPin = hasCameraPin,
        onApplyArPose = onApplyArPose,
        onBack = clearDetailSelection,
        onBackAction = registerDetailBack,
        onOpenPlanning = openPlanning,
    )
}
