/*
 * Runs a place search and reports its progress, results and errors through shared Compose state.
 * The busy flag is set and the old error cleared first. The search itself runs on the IO
 * dispatcher, and the busy flag is reset in finally on every path.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SearchPlaces(
  private val isSearching: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val query: MutableState<String>,
  private val geocoderEndpoint: MutableState<String>,
  private val placeResults: MutableState<List<PlaceResult>>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    isSearching.value = true
    error.value = null
    try {
      // If the search throws, this assignment never happens, so the previous results stay in
      // placeResults while the error message is shown.
      placeResults.value = withContext(Dispatchers.IO) {
        NominatimSearch.search(query.value, geocoderEndpoint.value)
      }
      // An empty result still replaces the old list and adds a not-found message.
      if (placeResults.value.isEmpty()) {
        error.value = "Keine passenden Orte gefunden."
      }
    } catch (e: Exception) {
      error.value = "Die Ortssuche ist gerade nicht erreichbar. Prüfe deine Internetverbindung."
    } finally {
      isSearching.value = false
    }
  }
}
