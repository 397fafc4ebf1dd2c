package de.lanveria.photocompanion

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class PhotoPlanningScreenSpotSearchScreenLambdaInlinedItemsDefaultClosure28x10x0x4(
  private val items: List<PhotoSpot>,
  private val onOpenSpot: (PhotoSpot) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(
    `$this$items`: LazyItemScope,
    index: Int,
  ) {
      // Index comes from the lazy list and is assumed to be within items.
      val spot = items[index]
      // Remembered click handler, recreated when the callback or the spot changes
      val onClick = remember(onOpenSpot, spot) { { onOpenSpot(spot) } }
      SpotRow(spot, null, onClick as () -> Unit)
  }
}
