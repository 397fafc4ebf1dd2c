/*
 * Lazy-list item content that renders one zone id string as a full-width clickable text row. A
 * click parses the string into a ZoneId, reports it through onZoneChanged, closes the zone dialog
 * and empties the search field, in that order.
 */
package de.lanveria.photocompanion

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.ZoneId

class ZonePickerRow(
    private val items: List<String>,
    private val onZoneChanged: (ZoneId) -> Unit,
    private val zoneDialog: MutableState<Boolean>,
    private val zoneSearch: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Items must be ids ZoneId.of accepts, such as "Europe/Berlin". Otherwise the click throws
        // DateTimeException before the dialog closes or the search clears.
        val zoneId = items[index]
        Text(
            text = zoneId,
            color = PlanText,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = {
                        onZoneChanged(ZoneId.of(zoneId))
                        zoneDialog.value = false
                        zoneSearch.value = ""
                    },
                )
                .padding(vertical = 9.dp),
        )
    }
}
