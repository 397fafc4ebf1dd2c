package de.lanveria.photocompanion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/** Lazy list item that lays out one row of featured motif cards. */
class AstroAtlasScreenAstroAtlasScreenLambdaInlinedItemsDefaultClosure38x4x0x4(
    private val items: List<List<FeaturedMotif>>,
    private val byId: Map<String, AstroTarget>,
    private val tourTarget: String,
    private val visibleFeatured: List<FeaturedMotif>,
    private val date: LocalDate?,
    private val time: LocalTime?,
    private val latitude: Double,
    private val longitude: Double,
    private val zone: ZoneId,
    private val onAlign: (AstroTarget, LocalDate?, LocalTime?, Double?, Double?, ZoneId?, String) -> Unit,
    private val tourTargetModifier: (String) -> Modifier,
    private val selectedState: MutableState<AstroTarget?>,
    private val detailTargetState: MutableState<AstroTarget?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A motif whose id is missing from byId is skipped, so a row can render fewer cards
            // than its list holds.
            row.forEach { motif ->
                val target = byId[motif.id]
                // Only the first visible featured motif carries the tour highlight.
                val highlighted = tourTarget == "atlas-featured" && motif.id == visibleFeatured.firstOrNull()?.id
                target?.let {
                    // Read inside the loop so a selection change recomposes this row and moves the
                    // highlight.
                    val selected = selectedState.value
                    FeaturedMotifCard(
                        motif = motif,
                        selected = selected?.id == it.id,
                        onClick = remember(it) {
                            // Remembered per target so the card receives the same click handler
                            // across recompositions.
                            AstroAtlasScreenAstroAtlasScreenClosure6x5x1x2x1x1x1x1(it, detailTargetState)
                        },
                        onAlign = remember(it, date, time, latitude, longitude, zone, onAlign) {
                            // Keyed on every captured value, so a changed date, time, place, zone
                            // or callback rebuilds the handler instead of aligning with stale
                            // inputs.
                            AstroAtlasScreenAstroAtlasScreenClosure6x5x1x2x1x1x2x1(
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
                // Only a single-card row gets the spacer; a row whose second motif was skipped for
                // a missing target still stretches one card across the full width.
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}
