/*
 * Holds three composable lambdas as vals of nested objects, so each is created once and reused.
 * Each one only draws a single Text tinted SkyCopper: one is a padded title and two are labels.
 */
package de.lanveria.photocompanion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletons {

    // Shared composable content used by the sky globe canvas: title and button labels.
    internal object SkyGlobeCanvasKt {

        /**
         * It has no receiver, so it fits any plain composable slot. The padding keeps the small 9
         * sp title off its container's edges.
         */
        internal val `lambda$993307922`: @Composable () -> Unit = {
            Text(
                text     = "HIMMELSKARTE",
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                color    = SkyCopper,
                fontSize = 9.sp
            )
        }

        /**
         * The RowScope receiver lets this be passed as content to a Row-based slot such as a
         * button body.
         */
        internal val `lambda$1310077880`: @Composable RowScope.() -> Unit = {
            Text(
                text     = "\u2316 Zentrieren",
                color    = SkyCopper,
                fontSize = 10.sp
            )
        }

        /**
         * It has the same shape and 10 sp size as the label above, so edit both together to keep
         * them matching.
         */
        internal val `lambda$_1880049388`: @Composable RowScope.() -> Unit = {
            Text(
                text     = "\u26f6 Vollbild",
                color    = SkyCopper,
                fontSize = 10.sp
            )
        }
    }
}
