package de.lanveria.photocompanion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared composable slot lambdas of CameraPlanning.kt (button labels,
 * titles and placeholders), created once as vals of this object.
 */
internal object CameraPlanningLambdas {

    /**
     * The lambda captures nothing, so one instance serves every call.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        // Label text and color are fixed here, so the instance can be reused across every
        // recomposition without being rebuilt.
        Text(
            text = "Abbrechen",
            color = CameraMuted
        )
    }

    /**
     * Label for a filled button, like the other filled-button labels.
     */
    internal val applyLabel: @Composable RowScope.() -> Unit = {
        // Smaller 11.sp label in the background color, for use on a filled button.
        Text(
            text = "Übernehmen",
            color = CameraBackground,
            fontSize = 11.sp
        )
    }

    /**
     * Slot with fixed text and CameraCopperLight color at 11.sp; reused as a single instance for
     * every call.
     */
    internal val fovLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Bildwinkel",
            color = CameraCopperLight,
            fontSize = 11.sp
        )
    }

    /**
     * Second label of the same kind as the slot above.
     */
    internal val gearLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Ausrüstung",
            color = CameraCopperLight,
            fontSize = 11.sp
        )
    }

    /**
     * Label for a link-style button; the arrow is part of the string, so changing spacing alters
     * the rendered text.
     */
    internal val dofLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Schärfentiefe berechnen  →",
            color = CameraCopperLight,
            fontSize = 11.sp
        )
    }

    /**
     * Slot without a receiver, for a field's suffix or label.
     */
    internal val degreesLabel: @Composable () -> Unit = {
        // Text with no color or size, so it takes the default style from the surrounding
        // theme.
        Text(text = "Grad")
    }

    /**
     * Reused label slot in CameraCopperLight.
     */
    internal val northLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Norden",
            color = CameraCopperLight
        )
    }

    /**
     * Button label at 12.sp; the symbol at its start is part of the string.
     */
    internal val alignOnMapLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "◎  Auf Karte ausrichten",
            color = CameraCopperLight,
            fontSize = 12.sp
        )
    }

    /**
     * Save label drawn in the background color at 11.sp, matching the other filled-button labels.
     */
    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Speichern",
            color = CameraBackground,
            fontSize = 11.sp
        )
    }

    /**
     * Title slot without a receiver, drawn in CameraText.
     */
    internal val pickSpotTitle: @Composable () -> Unit = {
        Text(
            text = "Fotospot auswählen",
            color = CameraText
        )
    }

    /**
     * Placeholder slot; with no style given, the hosting field's default placeholder styling
     * applies.
     */
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(text = "Fotospot oder Ort suchen")
    }

    /**
     * Reused RowScope label in CameraCopperLight.
     */
    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Fertig",
            color = CameraCopperLight
        )
    }

    /**
     * Title slot without a receiver in CameraText.
     */
    internal val accessoriesTitle: @Composable () -> Unit = {
        Text(
            text = "Ausrüstung für diese Fototour",
            color = CameraText
        )
    }

    /**
     * Button label slot.
     */
    internal val openGearLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Ausrüstung öffnen",
            color = CameraCopperLight
        )
    }

    /**
     * Close label in CameraCopperLight.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Schließen",
            color = CameraCopperLight
        )
    }

    /**
     * Badge text with its own padding of 7 by 4 dp, at 9.sp SemiBold. The padding lives inside
     * this slot, so the container adds none.
     */
    internal val adjustingBadge: @Composable () -> Unit = {
        // Padding is applied to the Text itself, so the badge background from the caller
        // extends 7 dp sideways and 4 dp vertically around the letters.
        Text(
            text = "KAMERAPUNKT · DREIECK ZIEHEN",
            modifier = Modifier.padding(
                horizontal = 7.dp,
                vertical = 4.dp
            ),
            color = CameraText,
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
