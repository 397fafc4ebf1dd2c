/*
 * A click action that passes its stored place to the onOpenPlace callback.
 */
package de.lanveria.photocompanion

internal class OpenPlaceResult(
    private val onOpenPlace: (PlaceResult) -> Unit,
    private val place: PlaceResult
) : () -> Unit {
    override fun invoke() {
        onOpenPlace(place)
    }
}
