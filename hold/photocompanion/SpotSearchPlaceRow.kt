/*
 * Renders one place result in a lazy list. It compares scope and index against the incoming mask,
 * then either skips the group or reads the place at the index. When it runs, it builds or reuses a
 * click handler and shows a PlaceResultCard. The handler sits in one remembered slot and is
 * rebuilt when either the onOpenPlace callback or the place compares as changed.
 */
package de.lanveria.photocompanion

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class SpotSearchPlaceRow(
  private val items: List<PlaceResult>,
  private val onOpenPlace: (PlaceResult) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    `$this$items`: LazyItemScope,
    index: Int,
    `$composer`: Composer,
    `$changed`: Int
  ) {
    sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    // A local copy shadows the parameter, so the mask can be widened with this call's own
    // comparisons while the name stays the same.
    var `$changed` = `$changed`
    // Both bits clear means the caller left the decision open: 4 is recorded for a changed scope
    // and 2 for the same scope. The next check adds 0x20 or 0x10 for the index.
    if (`$changed` and 6 == 0) `$changed` =
      `$changed` or if (`$composer`.changed(`$this$items`)
      ) 4 else 2
    if (`$changed` and 0x30 == 0) `$changed` = `$changed` or
      if (`$composer`.changed(index)) 0x20 else 0x10
    // Skipped only when masked bits equal 0x92. A caller mask of 0 with nothing changed yields
    // 0x12, so the card is still drawn.
    if (`$composer`.shouldExecute(`$changed` and 0x93 != 0x92, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
          0x2fd4df92, `$changed`, -1,
          "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
        )
      }
      val place = items[index]
      `$composer`.startReplaceGroup(1139466366)
      sourceInformation(`$composer`, "CN(place)*1669@100451L22,1669@100428L45:PhotoPlanningScreen.kt#26s454")
      sourceInformationMarkerStart(`$composer`, 1699325678, "CC(remember):PhotoPlanningScreen.kt#9igjgp")
      // Remembered click handler, recreated when the callback or the place changes
      val invalid = `$composer`.changed(onOpenPlace) or `$composer`.changed(place)
      var onClick = `$composer`.rememberedValue()
      // === tests for the empty-slot sentinel itself, so the handler is created on first
      // composition even when nothing compares as changed.
      if (invalid || onClick === Composer.Empty) {
        onClick = OpenPlaceResult(onOpenPlace, place)
        `$composer`.updateRememberedValue(onClick)
      }
      sourceInformationMarkerEnd(`$composer`)
      // The final 0 is passed as the card's change mask.
      PlaceResultCard(
        place,
        onClick as () -> Unit,
        `$composer`,
        0
      )
      `$composer`.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  }
}
