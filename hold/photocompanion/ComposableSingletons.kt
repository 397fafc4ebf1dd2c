package de.lanveria.photocompanion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Shared composable lambdas used by the filter calculator screen. */
object `ComposableSingletons$FilterCalculatorScreenKt` {
  /**
   * Stored once as an object property, so every use shares one lambda instance instead of
   * allocating a new one on each recomposition.
   */
  internal val `lambda$1026095152`: @Composable () -> Unit =
    {
        Text(
            text = "Allgemeiner CPL-Polfilter",
            color = FilterText,
        )
    }

  /**
   * RowScope receiver means this content is placed inside a Row, as button slots are; 9.sp keeps
   * the label small.
   */
  internal val `lambda$_1186258009`: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "Zurücksetzen",
            color = FilterMuted,
            fontSize = 9.sp,
        )
    }

  internal val `lambda$_273499535`: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "Ergebnis",
            color = FilterCopperLight,
            fontSize = 9.sp,
        )
    }

  /**
   * Bold and larger than the other labels, marking it as the primary action.
   */
  internal val `lambda$632406184`: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "Ergebnis bewusst in Fotoplanung übernehmen",
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }

  /**
   * Intentionally empty content; callers that require a composable slot get one that draws
   * nothing.
   */
  internal val `lambda$_1095201840`: @Composable () -> Unit =
    {
    }

  internal val `lambda$2121084849`: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "Abbrechen",
            color = FilterMuted,
        )
    }

  internal val `lambda$843345484`: @Composable () -> Unit =
    {
        Text(
            text = "ND-Stärke wählen",
            color = FilterText,
        )
    }
}
