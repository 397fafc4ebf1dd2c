/*
 * Suspend loader that returns the astro target list that readAstroCatalog reads with the stored
 * Context.
 */
package de.lanveria.photocompanion

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class LoadAstroCatalog(
    private val context: Context
) : suspend (CoroutineScope) -> List<AstroTarget> {
    override suspend fun invoke(scope: CoroutineScope): List<AstroTarget> =
        readAstroCatalog(context)
}
