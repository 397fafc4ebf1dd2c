/*
 * Content-type function for spots that always returns null, whatever the spot.
 */
package de.lanveria.photocompanion

object SpotSearchSpotNoContentType : Function1<PhotoSpot, Nothing?> {
  override fun invoke(item: PhotoSpot): Nothing? = null
}
