/*
 * Provides fixed German labels, icons, titles and hints for a photo planning screen as composable
 * lambdas held in one singleton object. Each val is created once, so every caller gets the same
 * lambda instance on each recomposition. The receiver type of each lambda decides where it can go:
 * RowScope ones fit row-based content slots such as button content, the LazyItemScope one fits
 * lazy list item content, and the receiverless ones fit plain slots such as titles, placeholders
 * and icons. Colours come from the shared Plan* constants, except the delete and remove labels,
 * which use one literal colour.
 */
package de.lanveria.photocompanion

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object PhotoPlanningScreenLambdas {

    /**
     * The RowScope receiver means this can only be invoked inside a row-scoped slot. The 16 sp
     * bold text makes it the heaviest label in this object.
     */
    internal val arCameraLabel: @Composable RowScope.() -> Unit = {
        Text("◉  AR-Kamera", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * maxLines = 1 makes the text cut off instead of wrapping into a second line when the row is
     * too narrow.
     */
    internal val removeMotifLabel: @Composable RowScope.() -> Unit = {
        Text("Motiv entfernen", color = PlanCopperLight, fontSize = 13.sp, maxLines = 1)
    }

    /**
     * Has no receiver, so it can be passed to icon-style slots. The padding gives the single glyph
     * room inside that slot.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Text("⌕", modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
            color = PlanCopperLight, fontSize = 23.sp)
    }

    /**
     * fillMaxSize makes the box take the whole slot, and Center places the glyph in its middle.
     * Its position therefore depends on the size of the slot it is given.
     */
    internal val gridIcon: @Composable () -> Unit = {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text("▦", color = PlanCopperLight, fontSize = 23.sp)
        }
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Abbrechen", color = PlanMuted, fontSize = 10.sp) }

    /**
     * The text uses PlanBackground rather than a muted or copper colour, unlike the cancel label
     * beside it.
     */
    internal val applyButtonLabel: @Composable RowScope.() -> Unit = { Text("Übernehmen", color = PlanBackground, fontSize = 10.sp) }

    internal val changeSearchServiceLabel: @Composable RowScope.() -> Unit = {
        Text("Suchdienst ändern", color = PlanCopperLight, fontSize = 10.sp)
    }

    /**
     * The LazyItemScope receiver lets this be passed directly as the content of a lazy list item.
     * The display itself is delegated to EmptyMessage.
     */
    internal val searchHintItem: @Composable LazyItemScope.() -> Unit = {
        EmptyMessage("Suche in Namen und Notizen deiner gespeicherten Fotospots.")
    }

    internal val confirmLabel: @Composable RowScope.() -> Unit = { Text("Übernehmen", color = PlanCopperLight) }

    internal val standardLabel: @Composable RowScope.() -> Unit = { Text("Standard", color = PlanMuted) }

    internal val endpointCancelLabel: @Composable RowScope.() -> Unit = { Text("Abbrechen", color = PlanMuted) }

    internal val locationSearchTitle: @Composable () -> Unit = { Text("Ortssuche einstellen", color = PlanText) }

    /**
     * This only shows the address as muted text. Nothing in this lambda sends a request to it.
     */
    internal val nominatimUrlText: @Composable () -> Unit = { Text("https://nominatim.openstreetmap.org/search", color = PlanMuted) }

    internal val browseSpotsText: @Composable () -> Unit = { Text("Fotospots durchsuchen", color = PlanMuted) }

    internal val nowLabel: @Composable RowScope.() -> Unit = { Text("Jetzt", color = PlanCopperLight, fontSize = 13.sp) }

    internal val doneLabel: @Composable RowScope.() -> Unit = { Text("Fertig", color = PlanCopperLight) }

    internal val timeZoneTitle: @Composable () -> Unit = { Text("Zeitzone des Fotospots", color = PlanText) }

    internal val timeZoneExample: @Composable () -> Unit = { Text("z. B. Europe/Berlin") }

    /**
     * Shares its literal colour with deleteSmallLabel and removeLabel, so a colour change must be
     * made in all three places to keep them matching.
     */
    internal val deleteLabel: @Composable RowScope.() -> Unit = { Text("Löschen", color = Color(0xFFE45B55)) }

    internal val deleteCancelLabel: @Composable RowScope.() -> Unit = { Text("Abbrechen", color = PlanMuted) }

    internal val deleteSpotTitle: @Composable () -> Unit = { Text("Fotospot löschen?", color = PlanText) }

    /**
     * The close symbol is a text glyph at 22 sp, not a vector icon. Its RowScope receiver means it
     * is meant for button content.
     */
    internal val closeIcon: @Composable RowScope.() -> Unit = {
        Text("×", color = PlanMuted, fontSize = 22.sp)
    }

    internal val pickOwnPhotosLabel: @Composable RowScope.() -> Unit = {
        Text("▧ Eigene Fotos wählen", color = PlanCopperLight, fontSize = 11.sp)
    }

    internal val spotNameHint: @Composable () -> Unit = {
        Text("Name des Fotospots", color = PlanMuted)
    }

    internal val noteHint: @Composable () -> Unit = {
        Text("Notiz tippen oder einsprechen", color = PlanMuted)
    }

    internal val startNavigationLabel: @Composable RowScope.() -> Unit = {
        Text("Navigation starten", color = PlanCopperLight, fontSize = 11.sp)
    }

    /**
     * Like removeMotifLabel, it is limited to one line so the long text cannot wrap inside a
     * narrow row.
     */
    internal val createProjectLabel: @Composable RowScope.() -> Unit = {
        Text("Projekt daraus erstellen", color = PlanCopperLight, fontSize = 10.sp, maxLines = 1)
    }

    internal val assignProjectLabel: @Composable RowScope.() -> Unit = {
        Text("Projekt zuordnen", color = PlanCopperLight, fontSize = 10.sp, maxLines = 1)
    }

    internal val projectCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Abbrechen", color = PlanMuted)
    }

    internal val placementCancelLabel: @Composable RowScope.() -> Unit = { Text("Abbrechen", color = PlanMuted) }

    internal val saveButtonLabel: @Composable RowScope.() -> Unit = { Text("Speichern", color = PlanBackground) }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Schließen", color = PlanMuted, fontSize = 11.sp)
    }

    internal val editLabel: @Composable RowScope.() -> Unit = {
        Text("Bearbeiten", color = PlanCopperLight, fontSize = 11.sp)
    }

    /**
     * Same text and colour as deleteLabel, but set at 11 sp to match closeLabel and editLabel.
     */
    internal val deleteSmallLabel: @Composable RowScope.() -> Unit = {
        Text("Löschen", color = Color(0xFFE45B55), fontSize = 11.sp)
    }

    internal val removeLabel: @Composable RowScope.() -> Unit = { Text("Entfernen", color = Color(0xFFE45B55)) }

    internal val removeCancelLabel: @Composable RowScope.() -> Unit = { Text("Abbrechen", color = PlanMuted) }

    internal val removeImageTitle: @Composable () -> Unit = { Text("Bild entfernen?", color = PlanText) }

    internal val removeImageText: @Composable () -> Unit = {
        Text("Dieses Bild wird aus dem Fotospot gelöscht.", color = PlanMuted)
    }

    /**
     * Differs from closeLabel only in colour (PlanCopperLight) and in keeping the default font
     * size.
     */
    internal val closeDialogLabel: @Composable RowScope.() -> Unit = { Text("Schließen", color = PlanCopperLight) }

    internal val addImagesLabel: @Composable RowScope.() -> Unit = {
        Text("+ Bilder", color = PlanCopperLight, fontSize = 11.sp)
    }
}
