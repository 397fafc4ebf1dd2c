/*
 * Enumerates equipment categories, each with a fixed German display label; declaration order sets
 * ordinal and values() order.
 */
package de.lanveria.photocompanion

enum class EquipmentKind(val label: String) {
    ND_FILTER("ND-Filter"),
    POLARIZER("Polfilter"),
    GRADUATED_FILTER("Verlaufsfilter"),
    UV_FILTER("UV-/Schutzfilter"),
    OTHER_FILTER("Sonstiger Filter"),
    TRIPOD("Stativ / Kopf"),
    REMOTE("Fernauslöser"),
    BATTERY("Akku / Ladegerät"),
    MEMORY_CARD("Speicherkarte"),
    BAG("Tasche / Rucksack"),
    LIGHTING("Blitz / Licht"),
    CLEANING("Reinigung"),
    SUPPORT("Stütze / Klemme"),
    OTHER("Sonstiges")
}
