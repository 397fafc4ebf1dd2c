/*
 * Accessory record whose defaults give a random UUID id, the ND filter kind, quantity one, sync
 * state local_only, and an updatedAt equal to createdAt.
 */
package de.lanveria.photocompanion

import java.util.UUID

data class PhotoAccessory(
    val id: String = UUID.randomUUID().toString(),
    val kind: EquipmentKind = EquipmentKind.ND_FILTER,
    val manufacturer: String = "",
    val name: String = "",
    val specification: String = "",
    val filterDiameterMm: Double? = null,
    val quantity: Int = 1,
    val notes: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
    val ownerUserId: String? = null,
    val remoteId: String? = null,
    val syncState: String = "local_only",
) {
    /**
     * Blank parts are skipped before joining, so a blank manufacturer yields just the name with no
     * leading space, and two blank parts give an empty title.
     */
    val title: String
        get() = listOf(manufacturer, name)
            .filter(String::isNotBlank)
            .joinToString(" ")
}
