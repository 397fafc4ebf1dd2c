/*
 * Re-runs five screen composables from the arguments and flag words stored for them, one private
 * helper per composable. Each helper passes the original arguments on in the composable's own
 * order, then the composer, then the rewritten changed word or words, and finally defaults where
 * the composable takes one. The trailing ignoredChanged argument is not passed on by any helper.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

// Restart helpers: each re-invokes its composable with the stored change flags,
// forcing the first flag bit so the composable recomposes.

private fun featuredMotifCardRestart(
    motif: FeaturedMotif,
    selected: Boolean,
    onClick: () -> Unit,
    onSecondaryClick: () -> Unit,
    modifier: Modifier,
    changed: Int,
    defaults: Int,
    composer: Composer,
    ignoredChanged: Int
): Unit {
    // The defaults word is handed on unchanged, so any parameter that used its default value, such
    // as modifier, keeps doing so on the rerun; only changed is rewritten.
    FeaturedMotifCard(motif, selected, onClick, onSecondaryClick, modifier, composer, updateChangedFlags(changed or 1), defaults)
    return Unit
}

private fun motifImageRestart(
    motif: FeaturedMotif,
    modifier: Modifier,
    onImageLoaded: (LoadedNasaImage) -> Unit,
    changed: Int,
    defaults: Int,
    composer: Composer,
    ignoredChanged: Int
): Unit {
    MotifImage(motif, modifier, onImageLoaded, composer, updateChangedFlags(changed or 1), defaults)
    return Unit
}

private fun planningSourceCardRestart(
    label: String,
    date: LocalDate,
    time: LocalTime,
    zoneId: ZoneId,
    firstFlag: Boolean,
    secondFlag: Boolean,
    onClick: () -> Unit,
    changed: Int,
    composer: Composer,
    ignoredChanged: Int
): Unit {
    // This call takes no defaults word, so after the composer only the single rewritten changed
    // word follows.
    PlanningSourceCard(label, date, time, zoneId, firstFlag, secondFlag, onClick, composer, updateChangedFlags(changed or 1))
    return Unit
}

private fun searchResultRowRestart(
    target: AstroTarget,
    selected: Boolean,
    onClick: () -> Unit,
    changed: Int,
    composer: Composer,
    ignoredChanged: Int
): Unit {
    SearchResultRow(target, selected, onClick, composer, updateChangedFlags(changed or 1))
    return Unit
}

private fun selectedMotifPanelRestart(
    target: AstroTarget,
    date: LocalDate,
    time: LocalTime,
    latitude: Double,
    longitude: Double,
    zoneId: ZoneId,
    firstFlag: Boolean,
    secondFlag: Boolean,
    number: Int?,
    text: String?,
    onChange: (LocalDate, LocalTime) -> Unit,
    onClose: () -> Unit,
    changed: Int,
    changed1: Int,
    composer: Composer,
    ignoredChanged: Int
): Unit {
    // With twelve arguments, the flags span two words. Only the first word gets bit 0 set, because
    // that bit lives there; changed1 is passed through updateChangedFlags as is.
    SelectedMotifPanel(
        target, date, time, latitude, longitude, zoneId, firstFlag, secondFlag, number, text, onChange, onClose, composer,
        updateChangedFlags(changed or 1), updateChangedFlags(changed1)
    )
    return Unit
}
