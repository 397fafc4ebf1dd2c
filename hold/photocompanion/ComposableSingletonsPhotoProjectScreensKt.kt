/*
 * Holds fixed German button labels, dialog titles and empty-list hints for the photo project
 * screens as composable lambdas. Each one is created once, when the object initialises, and then
 * reused. Each value comes from composableLambdaInstance with a fixed integer key and tracked =
 * false. It is then cast to the exact function type of the slot it fills: RowScope for button
 * content, LazyItemScope for lazy list items, and a plain (Composer, Int) for slots without a
 * receiver. None of them captures any state, so one instance can serve every caller and every
 * recomposition.
 */
package de.lanveria.photocompanion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Einmalig erzeugte, zustandslose Compose-Inhalte (Beschriftungen und
 * Leerhinweise) für die Projekt-Bildschirme.
 */
object ComposableSingletons {
    /**
     * The screens reach these values as ComposableSingletons.PhotoProjectScreensKt. Being
     * internal, the values are visible only inside this module.
     */
    object PhotoProjectScreensKt {
        /**
         * The key is passed to composableLambdaInstance, which uses it to identify this lambda's
         * group in the composition, so it must stay stable. The Composer and Int in the cast type
         * are the composition context and the change flags that Compose passes to every composable
         * function.
         */
        internal val `lambda$1096942695` = composableLambdaInstance(
            key = 1096942695,
            tracked = false
        ) @Composable { _: RowScope ->
            Text(
                text = "Zur Planung",
                color = ProjectCopperLight,
                fontSize = 10.sp
            )
        } as (RowScope, Composer, Int) -> Unit

        /**
         * The "＋" is the full-width plus sign, not ASCII "+". It also appears in the other add
         * labels in this object.
         */
        internal val `lambda$667394318` = composableLambdaInstance(
            key = 667394318,
            tracked = false
        ) @Composable { _: RowScope ->
            Text(
                text = "＋ Neu",
                color = ProjectBackground,
                fontSize = 12.sp
            )
        } as (RowScope, Composer, Int) -> Unit

        /**
         * The LazyItemScope receiver fits this lambda to item content of a lazy list.
         * ProjectEmptyMessage does the layout, and this lambda only supplies the hint text for an
         * empty camera list.
         */
        internal val `lambda$506265422` = composableLambdaInstance(
            key = 506265422,
            tracked = false
        ) @Composable { _: LazyItemScope ->
            ProjectEmptyMessage(
                message = "Lege Digitalkameras oder Analogkameras mit ihrem tatsächlichen Aufnahmeformat an."
            )
        } as (LazyItemScope, Composer, Int) -> Unit

        /**
         * This is the empty-list hint for lenses. Its text tells the user that one lens can be
         * shared between cameras.
         */
        internal val `lambda$1932643269` = composableLambdaInstance(
            key = 1932643269,
            tracked = false
        ) @Composable { _: LazyItemScope ->
            ProjectEmptyMessage(
                message = "Füge Festbrennweiten und Zoomobjektive hinzu. Sie können an mehreren Kameras verwendet werden."
            )
        } as (LazyItemScope, Composer, Int) -> Unit

        /**
         * This hint is for the case where a chosen camera has no compatible lens stored. Its text
         * points the user back to planning, but any navigation must come from the caller.
         */
        internal val `lambda$1423569710` = composableLambdaInstance(
            key = 1423569710,
            tracked = false
        ) @Composable { _: LazyItemScope ->
            ProjectEmptyMessage(
                message = "Für diese Kamera ist noch kein kompatibles Objektiv gespeichert. Ergänze ein Objektiv oder gehe zurück zur Planung."
            )
        } as (LazyItemScope, Composer, Int) -> Unit

        /**
         * The label names a specific film stock. This lambda only draws text, and the action that
         * adds the roll belongs to the button that hosts it.
         */
        internal val `lambda$-293042011` = composableLambdaInstance(
            key = -293042011,
            tracked = false
        ) @Composable { _: RowScope ->
            Text(
                text = "＋ Kodak UltraMax 400",
                color = ProjectCopperLight
            )
        } as (RowScope, Composer, Int) -> Unit

        /**
         * This is a second film-stock label with the same colour and no size override, so it uses
         * the default Text size.
         */
        internal val `lambda$-1334359666` = composableLambdaInstance(
            key = -1334359666,
            tracked = false
        ) @Composable { _: RowScope ->
            Text(
                text = "＋ Ilford HP5 Plus 400",
                color = ProjectCopperLight
            )
        } as (RowScope, Composer, Int) -> Unit

        /**
         * This is the empty hint for film rolls. It tells the user to link a roll to the analog
         * camera that holds it.
         */
        internal val `lambda$-1264421598` = composableLambdaInstance(
            key = -1264421598,
            tracked = false
        ) @Composable { _: LazyItemScope ->
            ProjectEmptyMessage(
                message = "Verknüpfe eine konkrete Filmrolle mit der Analogkamera, in der sie eingelegt ist."
            )
        } as (LazyItemScope, Composer, Int) -> Unit

        /**
         * This is the empty hint for the accessory list. Its long text lists filters, tripods,
         * batteries and other gear.
         */
        internal val `lambda$1816325831` = composableLambdaInstance(
            key = 1816325831,
            tracked = false
        ) @Composable { _: LazyItemScope ->
            ProjectEmptyMessage(
                message = "Erfasse Filter mit Durchmesser und Stärke sowie Stativ, Fernauslöser, Akkus, Speicherkarten, Tasche, Licht und weiteres Zubehör."
            )
        } as (LazyItemScope, Composer, Int) -> Unit

        /**
         * The colour is a literal ARGB value rather than a shared Project* constant. The same
         * literal is repeated at the "Entfernen" label and the small "Löschen" label, so changing
         * it means editing each place.
         */
        internal val `lambda$2120554981` = composableLambdaInstance(
            key = 2120554981,
            tracked = false
        ) @Composable { _: RowScope ->
            Text(
                text = "Löschen",
                color = Color(0xFFE45B55)
            )
        } as (RowScope, Composer, Int) -> Unit

        /**
         * "Abbrechen" appears three times with distinct keys. Each is a separate instance, so
         * restyling one leaves the others unchanged.
         */
        internal val `lambda$-115806045` = composableLambdaInstance(
            key = -115806045,
            tracked = false
        ) @Composable { _: RowScope ->
            Text(
                text = "Abbrechen",
                color = ProjectMuted
            )
        } as (RowScope, Composer, Int) -> Unit

        internal val `lambda$2019904766` = composableLambdaInstance(
            key = 2019904766,
            tracked = false
        ) @Composable {
            Text(
                text = "Projekt löschen?",
                color = ProjectText
            )
        } as (Composer, Int) -> Unit

        /**
         * This is the confirm label for removing a profile. It uses the same literal colour as the
         * delete labels.
         */
        internal val `lambda$-192723951` = composableLambdaInstance(
            key = -192723951,
            tracked = false
        ) @Composable { _: RowScope ->
            Text(
                text = "Entfernen",
                color = Color(0xFFE45B55)
            )
        } as (RowScope, Composer, Int) -> Unit

        internal val `lambda$1327544527` = composableLambdaInstance(
            key = 1327544527,
            tracked = false
        ) @Composable { _: RowScope ->
            Text(
                text = "Abbrechen",
                color = ProjectMuted
            )
        } as (RowScope, Composer, Int) -> Unit

        /**
         * This is the title for removing a profile, which needs a slot without a receiver, like
         * the project delete title.
         */
        internal val `lambda$-1729060822` = composableLambdaInstance(
            key = -1729060822,
            tracked = false
        ) @Composable {
            Text(
                text = "Profil entfernen?",
                color = ProjectText
            )
        } as (Composer, Int) -> Unit

        /**
         * This is the body text for the profile removal prompt. It states that linked projects and
         * photo spots are kept, which holds only as long as the calling logic actually keeps them.
         */
        internal val `lambda$-968926583` = composableLambdaInstance(
            key = -968926583,
            tracked = false
        ) @Composable {
            Text(
                text = "Verknüpfte Projekte und Fotospots werden nicht gelöscht.",
                color = ProjectMuted
            )
        } as (Composer, Int) -> Unit

        /**
         * The small 10.sp size matches "Zur Planung" and the small "Löschen" label, which suggests
         * these share compact rows.
         */
        internal val `lambda$825125520` = composableLambdaInstance(
            key = 825125520,
            tracked = false
        ) @Composable { _: RowScope ->
            Text(
                text = "Öffnen",
                color = ProjectText,
                fontSize = 10.sp
            )
        } as (RowScope, Composer, Int) -> Unit

        internal val `lambda$71101231` = composableLambdaInstance(
            key = 71101231,
            tracked = false
        ) @Composable { _: RowScope ->
            Text(
                text = "Löschen",
                color = Color(0xFFE45B55),
                fontSize = 10.sp
            )
        } as (RowScope, Composer, Int) -> Unit

        /**
         * This is a bare add glyph at 17.sp. It is larger than the "＋ Neu" label but uses the same
         * ProjectBackground colour.
         */
        internal val `lambda$-1430238562` = composableLambdaInstance(
            key = -1430238562,
            tracked = false
        ) @Composable { _: RowScope ->
            Text(
                text = "＋",
                color = ProjectBackground,
                fontSize = 17.sp
            )
        } as (RowScope, Composer, Int) -> Unit

        /**
         * At 9.sp, this is the smallest label in the object.
         */
        internal val `lambda$-2001908686` = composableLambdaInstance(
            key = -2001908686,
            tracked = false
        ) @Composable { _: RowScope ->
            Text(
                text = "Wählen",
                color = ProjectCopperLight,
                fontSize = 9.sp
            )
        } as (RowScope, Composer, Int) -> Unit

        /**
         * This is the action label for starting a project from a spot. Creating the project is
         * left to the hosting button's click handler.
         */
        internal val `lambda$-2060048332` = composableLambdaInstance(
            key = -2060048332,
            tracked = false
        ) @Composable { _: RowScope ->
            Text(
                text = "Neues Projekt mit diesem Spot",
                color = ProjectCopperLight
            )
        } as (RowScope, Composer, Int) -> Unit

        /**
         * "Schließen" closes the spot-to-project dialog that is titled at the next lambda. It uses
         * the muted colour like the other dismiss labels.
         */
        internal val `lambda$510310642` = composableLambdaInstance(
            key = 510310642,
            tracked = false
        ) @Composable { _: RowScope ->
            Text(
                text = "Schließen",
                color = ProjectMuted
            )
        } as (RowScope, Composer, Int) -> Unit

        /**
         * This is a receiver-less title, "Fotospot zu Projekt", for the dialog that assigns a spot
         * to a project.
         */
        internal val `lambda$1281582669` = composableLambdaInstance(
            key = 1281582669,
            tracked = false
        ) @Composable {
            Text(
                text = "Fotospot zu Projekt",
                color = ProjectText
            )
        } as (Composer, Int) -> Unit

        /**
         * This is the close glyph "×" at 22.sp, the largest size used here. It is intended as
         * icon-like button content.
         */
        internal val `lambda$-1435217144` = composableLambdaInstance(
            key = -1435217144,
            tracked = false
        ) @Composable { _: RowScope ->
            Text(
                text = "×",
                color = ProjectMuted,
                fontSize = 22.sp
            )
        } as (RowScope, Composer, Int) -> Unit

        /**
         * This is the third separate "Abbrechen" instance, with its own key.
         */
        internal val `lambda$854883071` = composableLambdaInstance(
            key = 854883071,
            tracked = false
        ) @Composable { _: RowScope ->
            Text(
                text = "Abbrechen",
                color = ProjectMuted
            )
        } as (RowScope, Composer, Int) -> Unit

        /**
         * This is the only label that sets a font weight. It is drawn in ProjectBackground, like
         * the other add labels.
         */
        internal val `lambda$122688434` = composableLambdaInstance(
            key = 122688434,
            tracked = false
        ) @Composable { _: RowScope ->
            Text(
                text = "Speichern",
                color = ProjectBackground,
                fontWeight = FontWeight.SemiBold
            )
        } as (RowScope, Composer, Int) -> Unit

    }
}
