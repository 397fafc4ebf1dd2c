/*
 * Renders one film-profile row for a lazy list. It decides from the change mask whether to run or
 * skip. When it runs, it reads the profile at the given index and writes a settings line of kind,
 * ISO and format. It passes the title and settings to GearRow with edit and delete callbacks,
 * which are cached and rebuilt only when the profile compares as changed. The two MutableState
 * fields are passed to those callbacks and are not read here.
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

class FilmProfileListItemContent(
    private val items: List<FilmProfile>,
    private val filmDraftDelegate: MutableState<FilmProfile?>,
    private val deletingGearDelegate: MutableState<Pair<String, String>?>,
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
    // Skipping happens only when masked dirty is 0b10010010. A caller passing 0 with an unchanged
    // scope and index yields 0b10010, so the body still executes.
    if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(
            802480018,
            dirty,
            -1,
            "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
        )
      }
      val profile = items[index]
      composer.startReplaceGroup(1461129620)
      sourceInformation(
          composer,
          "CN(film)*219@14631L20,219@14653L36,219@14554L136:PhotoProjectScreens.kt#26s454",
      )
      // For example, a profile of kind "Color" with ISO 400 and format "35mm" gives "Color · ISO
      // 400 · 35mm".
      val settings = "${profile.kind.label} · ISO ${profile.iso} · ${profile.format}"
      // The cache key is the profile comparison alone, so the callback keeps capturing the old
      // profile until this row's profile changes.
      val editAction =
          composer.cache(composer.changed(profile)) {
            OpenFilmProfileEditor(profile, filmDraftDelegate)
          }
      val deleteAction =
          composer.cache(composer.changed(profile)) {
            RequestFilmProfileDeletion(profile, deletingGearDelegate)
          }
      GearRow(
          title = profile.title,
          meta = settings,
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
