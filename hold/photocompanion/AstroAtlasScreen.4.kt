package de.lanveria.photocompanion

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DividerDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.collections.immutable.toImmutableList
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

private val AstroCard = Color(0xFF191613)
private val AstroLight = Color(0xFFD19A70)
private val AstroText = Color(0xFFF2EEE9)
private val AstroMuted = Color(0xFFB8B0A9)

@Composable
fun AstroAtlasScreen(
  targets: List<AstroTarget>,
  planned: Map<String, PlannedTarget>,
  onPlan: (AstroTarget, LocalDate, LocalTime, Double, Double, ZoneId, String) -> Unit,
  onOpenImage: (String) -> Unit,
  showNotes: Boolean,
  showExif: Boolean,
  locationName: String,
  date: LocalDate,
  time: LocalTime,
  latitude: Double,
  longitude: Double,
  zone: ZoneId
) {
  // catalogState is never written in this function, so catalogTargets stays empty here and the
  // loading hint always shows.
  val catalogState = remember { mutableStateOf<List<AstroTarget>>(emptyList()) }
  val catalogTargets by catalogState
  // Mode is compared by its display string; "Übersicht" shows the featured cards, any other value
  // shows the catalog.
  val modeState = remember { mutableStateOf("\u00dcbersicht") }
  var mode by modeState
  val filterState = remember { mutableStateOf("Featured") }
  var filterValue by filterState
  val queryState = remember { mutableStateOf("") }
  var queryValue by queryState
  val selectedState = remember { mutableStateOf<AstroTarget?>(null) }
  val selected by selectedState
  val previewState = remember { mutableStateOf<String?>(null) }
  // With one column, chunked(columns) yields one featured filename per row.
  val columns = 1
  // The query is normalized on every recomposition, but the catalog below re-filters only when
  // queryValue changes.
  val norm = normalizeTarget(queryValue)
  // Remembered once, so the featured list does not follow filterValue; the filter only changes the
  // heading text.
  val featured = remember { TARGET_IMAGE_FILENAMES.toList() }
  // A blank query returns the whole Messier catalog unfiltered; otherwise matches on id or name,
  // case-insensitively, are capped at 60, matching the "maximal 60" header text.
  val catalog = remember(queryValue) {
    val target = norm
    if (target.isBlank()) {
      ASTRO_CATALOG_MESSIER
    } else {
      ASTRO_CATALOG_MESSIER
        .asSequence()
        .filter { it.id.contains(target, ignoreCase = true) || it.name.contains(target, ignoreCase = true) }
        .take(60)
        .toList()
    }
  }
  val filterOptions = remember { listOf("Featured", "Sommer", "Herbst", "Winter", "Nebel", "Galaxien", "Frühling").toImmutableList() }
  Column(modifier = Modifier.fillMaxSize().background(Color.Black).padding(WindowInsets.statusBars.asPaddingValues())) {

    AstroSearchControl(queryValue, { update -> queryValue = update })
    AstroFilterRow(filterOptions, filterValue, { value -> filterValue = value })
    HorizontalDivider(thickness = DividerDefaults.Thickness, color = DividerDefaults.color)
    // The scroll position is stored under a fixed key, so it survives leaving and returning to
    // this screen.
    LazyColumn(modifier = Modifier.weight(1f), state = rememberForeverLazyListState(key = "astro-atlas-list"), contentPadding = PaddingValues(top = 12.dp, bottom = 24.dp)) {

      // The loading hint is an extra first item and does not replace the list content below it.
      if (catalogTargets.isEmpty()) {
        item { AstroAtlasLoadingHint() }
      }
      if (mode == "\u00dcbersicht") {
        item {
          Column {
            Text(filterValue, color = AstroText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text(
              "Echte Aufnahmen \u00b7 antippen und in die Planung \u00fcbernehmen",
              modifier = Modifier.padding(top = 3.dp),
              color = AstroMuted,
              fontSize = 11.sp
            )
          }
        }
        // Featured picture cards, `columns` per row
        val rows = featured.chunked(columns)
        // Featured rows have no key (null), so rows are identified by position.
        items(
          rows.size,
          null,
          AstroAtlasScreenAstroAtlasScreenLambdaInlinedItemsDefaultClosure38x4x0x3(AstroAtlasScreenAstroAtlasScreenLambdaInlinedItemsDefaultClosure38x4x0x1, rows),
          AstroAtlasScreenAstroAtlasScreenLambdaInlinedItemsDefaultClosure38x4x0x4(rows, planned, locationName, featured, date, time, latitude, longitude, zone, onPlan, onOpenImage, selectedState, previewState)
        )
        item {
          // The empty notice shows only when there are no featured filenames; the link into the
          // catalog is always shown.
          if (featured.isEmpty()) {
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
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(AstroCard).clickable { mode = "Suchen" }.padding(13.dp),
            color = AstroLight,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
          )
        }
      } else {
        item {
          Text(
            if (queryValue.isBlank()) "Katalog \u00b7 Suche bei Bedarf" else "Suchergebnisse \u00b7 maximal 60 angezeigt",
            color = AstroMuted,
            fontSize = 11.sp
          )
        }
        // Catalog rows are keyed by target id, which assumes ids are unique within the filtered
        // list.
        items(
          catalog.size,
          AstroAtlasScreenAstroAtlasScreenLambdaInlinedItemsDefaultClosure38x4x0x6({ target: AstroTarget -> target.id }, catalog),
          AstroAtlasScreenAstroAtlasScreenLambdaInlinedItemsDefaultClosure38x4x0x7(AstroAtlasScreenAstroAtlasScreenLambdaInlinedItemsDefaultClosure38x4x0x5, catalog),
          AstroAtlasScreenAstroAtlasScreenLambdaInlinedItemsDefaultClosure38x4x0x8(catalog, selectedState)
        )
        if (catalog.isEmpty()) {
          item { AstroAtlasNoResultsHint() }
        }
      }
      // Details for the currently selected target
      val target = selected
      // Details follow the list in both modes, so a target picked in the catalog stays shown after
      // switching modes.
      if (target != null) {
        // The key is prefixed so it cannot clash with a catalog row keyed by the same id.
        item(key = "selected-" + target.id) {
          SelectedAstroTargetItem(target, date, time, latitude, longitude, zone, showNotes, showExif, targets, onPlan, selectedState)
        }
      }
    }
  }
}
