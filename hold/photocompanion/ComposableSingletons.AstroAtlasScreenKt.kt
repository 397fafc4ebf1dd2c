/*
 * Holds reusable Compose content blocks, each drawing one fixed German text label with set
 * padding, color, size or weight. None of the blocks captures values, so each is created once and
 * the same instance is shared wherever a slot lambda is needed. Blocks typed with LazyItemScope
 * fit lazy list items, blocks typed with RowScope fit row-shaped bodies such as buttons, and
 * blocks with no receiver fit any content slot. The Composer and Int parameters in each function
 * type are the composition context and change flags that the Compose runtime supplies.
 */
package de.lanveria.photocompanion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every member is built once when the object is initialized. The first argument to
 * composableLambdaInstance is the key that identifies the block in the composition, and the second
 * is the tracked flag, set to false here.
 */
internal object `ComposableSingletons$AstroAtlasScreenKt` {
    /**
     * Lazy list item that shows a loading message for the sky catalog; its LazyItemScope receiver
     * is unused.
     */
    internal val `lambda$-1779303571`: Function3<LazyItemScope, Composer, Int, Any?> = composableLambdaInstance(-1779303571, false) @Composable { _: LazyItemScope ->
        Text(text = "Himmelskatalog wird geladen …", modifier = Modifier.padding(14.dp), color = AstroMuted, fontSize = 12.sp)
    }

    /**
     * Lazy list item for an empty search result, asking the user to check spelling or category.
     */
    internal val `lambda$-2137281464`: Function3<LazyItemScope, Composer, Int, Any?> = composableLambdaInstance(-2137281464, false) @Composable { _: LazyItemScope ->
        Text(text = "Keine passenden Motive gefunden. Prüfe Schreibweise oder Kategorie.", modifier = Modifier.padding(12.dp), color = AstroMuted, fontSize = 13.sp)
    }

    /**
     * Small bold badge label at 8 sp with tight padding; having no receiver scope, it fits any
     * content slot.
     */
    internal val `lambda$987638887`: Function2<Composer, Int, Any?> = composableLambdaInstance(987638887, false) @Composable {
        Text(text = "DETAILS", modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = AstroLight, fontSize = 8.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Row-scoped label limited to one line and ellipsized so a narrow container cannot wrap it. A
     * later block shows the same text at 14 sp without these limits.
     */
    internal val `lambda$87292460`: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(87292460, false) @Composable { _: RowScope ->
        Text(text = "Für Fotoplanung auswählen", fontSize = 10.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }

    internal val `lambda$-318299925`: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(-318299925, false) @Composable { _: RowScope ->
        Text(text = "Motiv in die Fotoplanung übernehmen", fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$-1246712591`: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(-1246712591, false) @Composable { _: RowScope ->
        Text(text = "Vorgeschlagene Zeit übernehmen", color = AstroLight, fontSize = 11.sp)
    }

    /**
     * Badge with the same 8 sp bold style as the details badge but slightly wider padding.
     */
    internal val `lambda$-759045590`: Function2<Composer, Int, Any?> = composableLambdaInstance(-759045590, false) @Composable {
        Text(text = "ECHTE ASTRONOMISCHE AUFNAHME", modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp), color = AstroLight, fontSize = 8.sp, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$1382064064`: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(1382064064, false) @Composable { _: RowScope ->
        Text(text = "Koordinaten kopieren", color = AstroLight, fontSize = 10.sp)
    }

    internal val `lambda$765608094`: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(765608094, false) @Composable { _: RowScope ->
        Text(text = "◉  AR-Kamera öffnen", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$-1415099755`: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(-1415099755, false) @Composable { _: RowScope ->
        Text(text = "Für Fotoplanung auswählen", fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Close label that sets only color, so its size and weight come from the surrounding text
     * style.
     */
    internal val `lambda$104577167`: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(104577167, false) @Composable { _: RowScope ->
        Text(text = "Schließen", color = AstroLight)
    }
}
