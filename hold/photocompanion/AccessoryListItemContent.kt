/*
 * Renders one accessory row for a lazy list. From the item scope, index, composer and change mask
 * it decides whether to run the body or skip the group. When it runs, it reads the accessory at
 * that index, builds a dot-separated meta line and a label, and hands both to GearRow with an edit
 * and a delete callback. Each callback is cached per row and is rebuilt only when the accessory
 * compares as changed. The two MutableState fields are not read here; they are passed on to the
 * callbacks.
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

class AccessoryListItemContent(
    private val items: List<PhotoAccessory>,
    private val accessoryDraftDelegate: MutableState<Any?>,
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
    // If the caller left both scope bits clear, the composer is asked and the result is recorded
    // as 4 (scope changed) or 2 (scope same); the index check below does the same with 32 or 16.
    if (changed and 0b0110 == 0) {
      dirty = dirty or if (composer.changed(scope))
          0b0100
        else
          0b0010
    }
    if (changed and 0b00110000 == 0) {
      dirty = dirty or if (composer.changed(index)) 0b0010_0000 else 0b0001_0000
    }
    // The body is skipped only when the masked value equals 0b10010010. For example, changed = 0
    // with scope and index both unchanged gives 0b10010, so the row still runs.
    if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(
            802480018,
            dirty,
            -1,
            "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
        )
      }
      val accessory = items[index]
      composer.startReplaceGroup(1622981285)
      sourceInformation(
          composer,
          "CN(accessory)*248@17273L30,248@17305L46,248@17206L146:PhotoProjectScreens.kt#26s454",
      )
      // Each part is added only if present. A blank specification, a null diameter or a quantity
      // of 1 drops its segment entirely, so no empty text appears between the " · " separators.
      val meta =
          buildList {
                add(accessory.kind.label)
                accessory.specification.takeIf { it.isNotBlank() }?.let(::add)
                accessory.filterDiameterMm?.let { add("Ø ${it.prettyMm()} mm") }
                if (accessory.quantity > 1) add("×${accessory.quantity}")
              }
              .joinToString(" · ")
      // A blank title shows the kind label instead.
      val label = accessory.title.ifBlank { accessory.kind.label }
      // The cache is keyed on changed(accessory), so edit and delete keep the same handler
      // instance until this accessory differs.
      val editAction =
          composer.cache(composer.changed(accessory)) {
            OpenAccessoryEditor(accessory, accessoryDraftDelegate)
          }
      val deleteAction =
          composer.cache(composer.changed(accessory)) {
            RequestAccessoryDeletion(accessory, deletingGearDelegate)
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
