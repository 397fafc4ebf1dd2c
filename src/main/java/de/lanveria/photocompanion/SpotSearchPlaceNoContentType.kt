/*
 * Content-type function for places that always returns null, whatever the place.
 */
package de.lanveria.photocompanion

object SpotSearchPlaceNoContentType : Function1<PlaceResult, Nothing?> {
  override fun invoke(item: PlaceResult): Nothing? = null
}
