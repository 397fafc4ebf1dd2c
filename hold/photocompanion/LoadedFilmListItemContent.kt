/*
 * Renders one loaded-film row for a lazy list. After the change-mask check, it takes the roll at
 * the index and resolves its film profile and camera, first from the current project data and
 * otherwise from the store. From these it builds a label and a meta line, which go to GearRow with
 * cached edit and delete callbacks. Reading dataDelegate.value inside the body ties the row to
 * that state.
 */
package de.lanveria.photocompanion

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class LoadedFilmListItemContent(
    private val items: List<LoadedFilm>,
    private val store: PhotoProjectStore,
    private val dataDelegate: MutableState<PhotoProjectData>,
    private val loadedFilmDraftDelegate: MutableState<Any?>,
    private val deletingGearDelegate: MutableState<Any?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override operator fun invoke(
      scope: LazyItemScope,
      index: Int,
      composer: Composer,
      changed: Int,
  ) {
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    // Track whether scope or index changed so an unchanged row can be skipped.
    var dirty = changed
    if (changed and 0b0110 == 0) {
      dirty = dirty or if (composer.changed(scope))
          0b0100
        else
          0b0010
    }
    if (changed and 0b00110000 == 0) {
      dirty = dirty or if (composer.changed(index)) 0b0010_0000 else 0b0001_0000
    }
    // Runs unless masked dirty equals 0b10010010; changed = 0 with scope and index unchanged
    // yields 0b10010, which still runs.
    if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(
            802480018,
            dirty,
            -1,
            "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
        )
      }
      val loadedFilm = items[index]
      composer.startReplaceGroup(-1290706997)
      sourceInformation(
          composer,
          "CN(roll)*228@15868L26,228@15896L38,228@15693L242:PhotoProjectScreens.kt#26s454",
      )
      // Prefer the hub's loaded profiles and fall back to the store.
      val hubData = dataDelegate.value
      // firstOrNull returns the first id match in hubData. Only when none matches is store.film
      // consulted, which may still give null.
      val filmProfile =
          hubData.films.firstOrNull { it.id == loadedFilm.filmProfileId }
              ?: store.film(loadedFilm.filmProfileId)
      val camera =
          hubData.cameras.firstOrNull { it.id == loadedFilm.cameraId } ?: store.camera(loadedFilm.cameraId)
      // A blank roll label falls back to the profile title, and to "Filmrolle" when no profile was
      // found.
      val label = loadedFilm.label.ifBlank { filmProfile?.title ?: "Filmrolle" }
      // For example, camera "F3", profile "HP5", 12 of 36 frames used gives "F3 · HP5 · 12/36
      // Aufnahmen". A missing camera or profile shows "Kamera" or "Filmprofil".
      val meta =
          "${camera?.title ?: "Kamera"} · ${filmProfile?.title ?: "Filmprofil"} · ${loadedFilm.framesUsed}/${loadedFilm.framesTotal} Aufnahmen"
      // The cache is keyed only on the roll. A change in the resolved camera or profile does not
      // rebuild the callbacks.
      val editAction =
          composer.cache(composer.changed(loadedFilm)) {
            OpenLoadedFilmEditor(loadedFilm, loadedFilmDraftDelegate)
          }
      val deleteAction =
          composer.cache(composer.changed(loadedFilm)) {
            RequestLoadedFilmDeletion(loadedFilm, deletingGearDelegate)
          }
      GearRow(
          title = label,
          meta = meta,
          onEdit = editAction,
          onDelete = deleteAction,
      )
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
