package de.lanveria.photocompanion

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class PhotoPlanningScreenSpotSearchScreenLambdaInlinedItemsDefaultClosure28x9x0x4(
  private val items: List<PlaceResult>,
  private val onOpenPlace: (PlaceResult) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(
    `$this$items`: LazyItemScope,
    index: Int,
  ) {
      val place = items[index]
      // Remembered click handler, recreated when the callback or the place changes
      val onClick = remember(onOpenPlace, place) {
        // A new handler is stored only when the inputs changed, so unchanged rows keep the same
        // lambda instance.
        PhotoPlanningScreenSpotSearchScreenClosure1x10x1x1x1x1(onOpenPlace, place)
      }
      PlaceResultCard(
        place,
        onClick as () -> Unit,
      )
  }
}
