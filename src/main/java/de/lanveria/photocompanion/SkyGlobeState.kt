/*
 * Holds the sky view's center and zoom as Compose state, starting on the target with an 82° field
 * of view.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

class SkyGlobeState(
    target: AstroTarget,
) {
    /**
     * Right ascension in hours times 15 gives degrees, so 6 h becomes 90°.
     */
    var centerRa by mutableDoubleStateOf(target.raHours * 15.0)

    var centerDec by mutableDoubleStateOf(target.decDegrees)

    var fieldOfView by mutableFloatStateOf(82f)
}
