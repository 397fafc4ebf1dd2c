package de.lanveria.photocompanion

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Temporary stand-in for the shell's planner branch until PhotoCompanionAppContent is joined. */
@Composable
fun PlannerTestHost() {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val store = remember { PhotoSpotStore(context) }
    val projects = remember { PhotoProjectStore(context) }
    val spots = remember { mutableStateListOf<PhotoSpot>() }
    val images = remember { mutableStateListOf<PhotoSpotImage>() }
    var section by remember { mutableStateOf(PlannerSection.MAP) }
    LaunchedEffect(Unit) {
        spots.addAll(withContext(Dispatchers.IO) { store.allSpots() })
        images.addAll(withContext(Dispatchers.IO) { store.allImages() })
    }
    PhotoPlanningScreen(
        section, spots.toList(), images.toList(), { section = it }, {}, { _, _, _, _, _ -> }, {}, {}, {}, projects, false, {},
        { spot, uris -> savePhotoSpot(scope, spots, images, context, store, spot, uris) },
        { id -> deletePhotoSpot(scope, spots, images, store, id) },
        { id, uris -> addSpotPhotos(scope, images, context, store, id, uris) },
        { id -> deleteSpotPhoto(scope, images, store, id) },
        { id -> updateSpotPhoto(scope, images, store, id) },
        null, { _, _ -> },
    )
}
