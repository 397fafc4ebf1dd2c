/*
 * Immutable motif record with value equality; only image may be null.
 */
package de.lanveria.photocompanion

internal data class FeaturedMotif(
    val id: String,
    val title: String,
    val subtitle: String,
    val image: Int?,
    val nasaQuery: String,
    val credit: String,
)
