package de.lanveria.photocompanion

import kotlinx.coroutines.CoroutineScope

/** Coroutine body that runs a place search against the configured geocoder endpoint. */
internal class SearchGeocoderPlaces(
    private val query: String,
    private val geocoderEndpoint: String
) {
    /**
     * The scope parameter is never used; the search runs in the caller's coroutine context.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<PlaceResult> =
        NominatimSearch.search(query, geocoderEndpoint)
}
