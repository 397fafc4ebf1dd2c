/*
 * Renders one saved-spot row in a lazy list. Scope and index are compared against the caller's
 * mask to run or skip the group. When it runs, it reads the spot at the index and shows it in
 * SpotRow with a remembered click handler that calls onOpenSpot with that spot. The handler is
 * rebuilt when the callback changes or when a different spot instance sits at the index.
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

class SpotSearchSpotRow(
  private val items: List<PhotoSpot>,
  private val onOpenSpot: (PhotoSpot) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    `$this$items`: LazyItemScope,
    index: Int,
    `$composer`: Composer,
    `$changed`: Int
  ) {
    sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    // The shadowing local lets this call add its own scope and index comparison bits to the mask
    // the caller passed.
    var `$changed` = `$changed`
    if (`$changed` and 6 == 0) `$changed` =
      `$changed` or if (`$composer`.changed(`$this$items`)
      ) 4 else 2
    if (`$changed` and 0x30 == 0) `$changed` = `$changed` or
      if (`$composer`.changed(index)) 0x20 else 0x10
    // Skipping needs the masked value to equal 0x92. A caller mask of 0 with scope and index
    // unchanged gives 0x12, so the row runs.
    if (`$composer`.shouldExecute(`$changed` and 0x93 != 0x92, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
          0x2fd4df92, `$changed`, -1,
          "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
        )
      }
      val spot = items[index]
      `$composer`.startReplaceGroup(1611037000)
      sourceInformation(`$composer`, "CN(spot)*1674@100702L20,1674@100672L51:PhotoPlanningScreen.kt#26s454")
      sourceInformationMarkerStart(`$composer`, -363672132, "CC(remember):PhotoPlanningScreen.kt#9igjgp")
      // Remembered click handler, recreated when the callback or the spot changes
      val invalid = `$composer`.changed(onOpenSpot) or `$composer`.changedInstance(spot)
      var onClick = `$composer`.rememberedValue()
      if (invalid || onClick === Composer.Empty) {
        // The lambda captures this spot, so the handler must be rebuilt whenever the spot at this
        // index is replaced.
        onClick = { onOpenSpot(spot) }
        `$composer`.updateRememberedValue(onClick)
      }
      sourceInformationMarkerEnd(`$composer`)
      // SpotRow receives null as its second argument and 0x30 as its change mask.
      SpotRow(spot, null, onClick as () -> Unit, `$composer`, 0x30)
      `$composer`.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  }
}
