/*
 * Suspend loader for one featured motif's image that delegates to loadNasaMotif and passes a null
 * result straight through to the caller.
 */
package de.lanveria.photocompanion

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class LoadNasaMotifImage(
    private val context: Context,
    private val motif: FeaturedMotif,
) : suspend (CoroutineScope) -> LoadedNasaImage? {
    override suspend fun invoke(scope: CoroutineScope): LoadedNasaImage? = loadNasaMotif(context, motif)
}
