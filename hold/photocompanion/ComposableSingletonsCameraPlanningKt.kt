/*
 * Holds one reusable composable lambda per fixed text label drawn by CameraPlanning.kt, each
 * created once when the object is first accessed and returned as the same instance on every later
 * read. Every lambda takes the same path: it passes its change bits to shouldExecute, and if the
 * body must run it emits a single Material 3 Text between optional trace start and end events.
 * Otherwise it calls skipToGroupEnd, so the composer keeps what it emitted on the previous pass.
 * Row-scoped lambdas take a RowScope receiver plus a Composer and change bits, while the others
 * take only the Composer and change bits. No body reads its parameters or mutable state, so what
 * each draws depends only on the literal and the color and size values it names.
 */
package de.lanveria.photocompanion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared composable slot lambdas of CameraPlanning.kt (button labels,
 * titles and placeholders), created once via [composableLambdaInstance].
 */
internal object `ComposableSingletons$CameraPlanningKt` {
    /**
     * Row-scoped label whose key 678453552 is given both to composableLambdaInstance and to
     * traceEventStart below, so its composer group and trace entries share one identity. The false
     * argument is the tracked flag. Because the property is a val, each access returns the same
     * object.
     */
    internal val `lambda$678453552`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        678453552,
        false
    ) { it: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C262@13620L38:CameraPlanning.kt#26s454")
        // The change bits decide whether to run. Masking with 0x11 keeps bit 0, the force bit, and
        // bit 4, and the body may skip only when the result equals 16. For example, changed = 16
        // gives 16 and 0x11 = 16, so the first argument is false and changed and 1 is 0, which
        // lets the composer skip. With changed = 17 the result is 17, which differs from 16, so
        // the body runs.
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                // Trace events are recorded only while a trace is active; the name string
                // identifies this lambda in the trace, and the changed bits are logged with it.
                traceEventStart(
                    678453552,
                    changed,
                    -1,
                    "de.lanveria.photocompanion.ComposableSingletons${'$'}CameraPlanningKt.lambda${'$'}678453552.<anonymous> (CameraPlanning.kt:262)"
                )
            }
            // Draws the literal in CameraMuted with no explicit size, so the font size comes from
            // the surrounding text style.
            Text(
                text = "Abbrechen",
                color = CameraMuted
            )
            // Guarded by the same check as the start call, so start and end events stay paired for
            // this body.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Reached when no input changed and no recomposition was forced; the Text emitted on
            // the previous pass is kept instead of being drawn again.
            composer.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row-scoped label with key -453132400; the property name writes that key with an underscore
     * in place of the minus sign.
     */
    internal val `lambda$_453132400`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -453132400,
        false
    ) { it: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C312@17155L62:CameraPlanning.kt#26s454")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -453132400,
                    changed,
                    -1,
                    "de.lanveria.photocompanion.ComposableSingletons${'$'}CameraPlanningKt.lambda${'$'}-453132400.<anonymous> (CameraPlanning.kt:312)"
                )
            }
            // Fixed 11 sp text in CameraBackground, unlike the Abbrechen label above, which keeps
            // the inherited size.
            Text(
                text = "Übernehmen",
                color = CameraBackground,
                fontSize = 11.sp
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row-scoped 11 sp label in CameraCopperLight with key 1211765841; the next two row labels use
     * the same color and size.
     */
    internal val `lambda$1211765841`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1211765841,
        false
    ) { it: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C339@19033L63:CameraPlanning.kt#26s454")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1211765841,
                    changed,
                    -1,
                    "de.lanveria.photocompanion.ComposableSingletons${'$'}CameraPlanningKt.lambda${'$'}1211765841.<anonymous> (CameraPlanning.kt:339)"
                )
            }
            Text(
                text = "Bildwinkel",
                color = CameraCopperLight,
                fontSize = 11.sp
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row-scoped label with key -1873259334, styled exactly like the Bildwinkel label before it.
     */
    internal val `lambda$_1873259334`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1873259334,
        false
    ) { it: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C340@19150L63:CameraPlanning.kt#26s454")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1873259334,
                    changed,
                    -1,
                    "de.lanveria.photocompanion.ComposableSingletons${'$'}CameraPlanningKt.lambda${'$'}-1873259334.<anonymous> (CameraPlanning.kt:340)"
                )
            }
            Text(
                text = "Ausrüstung",
                color = CameraCopperLight,
                fontSize = 11.sp
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row-scoped label with key -1726616904; the two spaces before the arrow glyph are part of the
     * literal and are drawn as given.
     */
    internal val `lambda$_1726616904`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1726616904,
        false
    ) { it: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C374@21733L79:CameraPlanning.kt#26s454")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1726616904,
                    changed,
                    -1,
                    "de.lanveria.photocompanion.ComposableSingletons${'$'}CameraPlanningKt.lambda${'$'}-1726616904.<anonymous> (CameraPlanning.kt:374)"
                )
            }
            Text(
                text = "Schärfentiefe berechnen  →",
                color = CameraCopperLight,
                fontSize = 11.sp
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * First of the five lambdas typed Function2<Composer, Int, Unit>. Having no RowScope receiver,
     * it fits a plain composable slot rather than a row content slot.
     */
    internal val `lambda$981117049`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        981117049,
        false
    ) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C389@23015L12:CameraPlanning.kt#26s454")
        // Without a receiver, the change bits are masked with 3 instead of 0x11. For example,
        // changed = 2 gives 2 and 3 = 2, which equals 2, so with the force bit clear the body may
        // skip. With changed = 0 the result is 0, which differs from 2, so the body runs.
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    981117049,
                    changed,
                    -1,
                    "de.lanveria.photocompanion.ComposableSingletons${'$'}CameraPlanningKt.lambda${'$'}981117049.<anonymous> (CameraPlanning.kt:389)"
                )
            }
            // Passes only the literal, so color, size and weight all come from the content color
            // and text style in effect where the slot is drawn.
            Text(text = "Grad")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>

    /**
     * Row-scoped label with key -1037490186 in CameraCopperLight at the inherited size, the same
     * style used by the labels at keys -1800695599, -266581209 and -163230292.
     */
    internal val `lambda$_1037490186`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1037490186,
        false
    ) { it: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C390@23239L41:CameraPlanning.kt#26s454")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1037490186,
                    changed,
                    -1,
                    "de.lanveria.photocompanion.ComposableSingletons${'$'}CameraPlanningKt.lambda${'$'}-1037490186.<anonymous> (CameraPlanning.kt:390)"
                )
            }
            Text(
                text = "Norden",
                color = CameraCopperLight
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row-scoped label with key -1005625502; it is the only one drawn at 12 sp, and its leading
     * symbol and two spaces are part of the literal.
     */
    internal val `lambda$_1005625502`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1005625502,
        false
    ) { it: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C410@24499L76:CameraPlanning.kt#26s454")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1005625502,
                    changed,
                    -1,
                    "de.lanveria.photocompanion.ComposableSingletons${'$'}CameraPlanningKt.lambda${'$'}-1005625502.<anonymous> (CameraPlanning.kt:410)"
                )
            }
            Text(
                text = "◎  Auf Karte ausrichten",
                color = CameraCopperLight,
                fontSize = 12.sp
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row-scoped label with key 1068766400 at 11 sp in CameraBackground, the same style as the
     * Übernehmen label at key -453132400.
     */
    internal val `lambda$1068766400`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1068766400,
        false
    ) { it: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C445@28503L61:CameraPlanning.kt#26s454")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1068766400,
                    changed,
                    -1,
                    "de.lanveria.photocompanion.ComposableSingletons${'$'}CameraPlanningKt.lambda${'$'}1068766400.<anonymous> (CameraPlanning.kt:445)"
                )
            }
            Text(
                text = "Speichern",
                color = CameraBackground,
                fontSize = 11.sp
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Plain-slot label with key 735085305, drawn in CameraText at the inherited size.
     */
    internal val `lambda$735085305`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        735085305,
        false
    ) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C508@33067L46:CameraPlanning.kt#26s454")
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    735085305,
                    changed,
                    -1,
                    "de.lanveria.photocompanion.ComposableSingletons${'$'}CameraPlanningKt.lambda${'$'}735085305.<anonymous> (CameraPlanning.kt:508)"
                )
            }
            Text(
                text = "Fotospot auswählen",
                color = CameraText
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>

    /**
     * Plain-slot label with key -1252193234; like the Grad label it sets no color or size, so it
     * takes whatever style its slot supplies.
     */
    internal val `lambda$_1252193234`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1252193234,
        false
    ) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C515@33526L32:CameraPlanning.kt#26s454")
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1252193234,
                    changed,
                    -1,
                    "de.lanveria.photocompanion.ComposableSingletons${'$'}CameraPlanningKt.lambda${'$'}-1252193234.<anonymous> (CameraPlanning.kt:515)"
                )
            }
            Text(text = "Fotospot oder Ort suchen")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>

    /**
     * Row-scoped label with key -1800695599 in CameraCopperLight at the inherited size.
     */
    internal val `lambda$_1800695599`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1800695599,
        false
    ) { it: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C590@39668L41:CameraPlanning.kt#26s454")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1800695599,
                    changed,
                    -1,
                    "de.lanveria.photocompanion.ComposableSingletons${'$'}CameraPlanningKt.lambda${'$'}-1800695599.<anonymous> (CameraPlanning.kt:590)"
                )
            }
            Text(
                text = "Fertig",
                color = CameraCopperLight
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Plain-slot label with key 1917318040, using the same CameraText style as the label at key
     * 735085305.
     */
    internal val `lambda$1917318040`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1917318040,
        false
    ) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C559@36825L57:CameraPlanning.kt#26s454")
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1917318040,
                    changed,
                    -1,
                    "de.lanveria.photocompanion.ComposableSingletons${'$'}CameraPlanningKt.lambda${'$'}1917318040.<anonymous> (CameraPlanning.kt:559)"
                )
            }
            Text(
                text = "Ausrüstung für diese Fototour",
                color = CameraText
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>

    /**
     * Row-scoped label with key -266581209, using the same CameraCopperLight style as the label at
     * key -1800695599.
     */
    internal val `lambda$_266581209`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -266581209,
        false
    ) { it: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C564@37211L52:CameraPlanning.kt#26s454")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -266581209,
                    changed,
                    -1,
                    "de.lanveria.photocompanion.ComposableSingletons${'$'}CameraPlanningKt.lambda${'$'}-266581209.<anonymous> (CameraPlanning.kt:564)"
                )
            }
            Text(
                text = "Ausrüstung öffnen",
                color = CameraCopperLight
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row-scoped label with key -163230292, again in CameraCopperLight at the inherited size.
     */
    internal val `lambda$_163230292`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -163230292,
        false
    ) { it: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C638@42086L44:CameraPlanning.kt#26s454")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -163230292,
                    changed,
                    -1,
                    "de.lanveria.photocompanion.ComposableSingletons${'$'}CameraPlanningKt.lambda${'$'}-163230292.<anonymous> (CameraPlanning.kt:638)"
                )
            }
            Text(
                text = "Schließen",
                color = CameraCopperLight
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Last of the five plain-slot lambdas, with key -476517729; it uses the same mask-3 skip test
     * as the other receiver-less ones.
     */
    internal val `lambda$_476517729`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -476517729,
        false
    ) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C773@50175L188:CameraPlanning.kt#26s454")
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -476517729,
                    changed,
                    -1,
                    "de.lanveria.photocompanion.ComposableSingletons${'$'}CameraPlanningKt.lambda${'$'}-476517729.<anonymous> (CameraPlanning.kt:773)"
                )
            }
            // The only label here with a modifier and an explicit weight. Padding is applied
            // around the text, so the measured box grows by 14 dp in width (7 dp per side) and 8
            // dp in height (4 dp top and bottom) beyond the 9 sp semibold text.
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
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Same skip rule as the other lambdas; the padded text from the previous pass is kept
            // as it was.
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>
}
