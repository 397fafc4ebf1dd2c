package de.lanveria.photocompanion

import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

// — Photo scene —
@Composable
private fun DofPhotoScene(
    modifier: Modifier,
    zoom: Float,
    aperture: Double,
    focalLengthMm: Double,
    focusMeters: Double,
    cameraAvailable: Boolean,
    caption: String,
) {
    // Blur radii for the background (12 m away) and the subject (3 m away).
    val backgroundRadius = sceneBlurRadius(12.0, focusMeters, aperture, focalLengthMm)
    // The subject sits at 3 m; when focus is near that distance its radius approaches zero while
    // the 12 m background stays blurred.
    val subjectRadius = sceneBlurRadius(3.0, focusMeters, aperture, focalLengthMm)
    val context = LocalContext.current
    val density = LocalDensity.current.density
    // RenderEffect needs API 31. Below 31 the decoded bitmaps are blurred in software instead.
    val softwareBlur = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
    // Keyed only on context, so each bitmap is decoded at most once per context, and only when the
    // software path is needed.
    val backgroundBitmap = remember(context) {
        if (softwareBlur) decodeDofScene(context, R.drawable.dof_scene_background) else null
    }
    val subjectBitmap = remember(context) {
        if (softwareBlur) decodeDofScene(context, R.drawable.dof_scene_subject) else null
    }
    // The blurred results are state, filled in asynchronously so the UI never waits on them.
    var blurredBackground by remember { mutableStateOf<ImageBitmap?>(null) }
    var blurredSubject by remember { mutableStateOf<ImageBitmap?>(null) }
    // Rounding makes the effect key coarse: radius changes smaller than half a unit do not restart
    // the software blur.
    val requestedBackgroundBlur = backgroundRadius.roundToInt()
    val requestedSubjectBlur = subjectRadius.roundToInt()

    // Render the background and subject blur off the main thread and publish both at once,
    // whenever the bitmaps, the rounded radii or the density change.
    LaunchedEffect(backgroundBitmap, subjectBitmap, requestedBackgroundBlur, requestedSubjectBlur, density) {
        // Above API 31 both bitmaps are null, so the effect returns at once and the blurred state
        // stays null.
        val bg = backgroundBitmap ?: return@LaunchedEffect
        val subj = subjectBitmap ?: return@LaunchedEffect
        // Scale the blur radius with the screen density.
        val backgroundBlur = (requestedBackgroundBlur * density * 0.75f).roundToInt()
        val subjectBlur = (requestedSubjectBlur * density * 0.75f).roundToInt()
        // Both layers are computed in one call and assigned together, so one blurred layer is
        // never shown beside an outdated one.
        val (nextBackground, nextSubject) = withContext(Dispatchers.Default) {
            renderDofScene(bg, backgroundBlur, subj, subjectBlur)
        }
        blurredBackground = nextBackground
        blurredSubject = nextSubject
    }

    // Clipping to the rounded shape also trims the zoomed layers, which extend past the bounds
    // when zoom is above 1.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(DofRaised),
    ) {
        // Background (tree).
        if (backgroundBitmap != null) {
            Image(
                bitmap = blurredBackground ?: backgroundBitmap.asImageBitmap(),
                contentDescription = "Fotografische Szene mit einem Baum im Hintergrund",
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Both layers get the same zoom so the subject stays in register with the
                        // background.
                        scaleX = zoom
                        scaleY = zoom
                    },
                contentScale = ContentScale.FillBounds,
            )
        } else {
            Image(
                painter = painterResource(R.drawable.dof_scene_background),
                contentDescription = "Fotografische Szene mit einem Baum im Hintergrund",
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = zoom
                        scaleY = zoom
                        val radiusPx = backgroundRadius
                        // Radii of 0.4 or less clear the effect instead of applying a near-zero
                        // blur; renderEffect must be reset to null explicitly so an earlier blur
                        // does not stay.
                        if (radiusPx > 0.4f) {
                            val blurPx = radiusPx * density
                            renderEffect = BlurEffect(blurPx, blurPx, TileMode.Clamp)
                        } else {
                            renderEffect = null
                        }
                    },
                contentScale = ContentScale.FillBounds,
            )
        }

        // Subject in the foreground.
        if (subjectBitmap != null) {
            // The subject is drawn after the background so it layers on top; swapping the order
            // would hide it.
            Image(
                bitmap = blurredSubject ?: subjectBitmap.asImageBitmap(),
                contentDescription = "Motiv im Vordergrund",
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = zoom
                        scaleY = zoom
                    },
                contentScale = ContentScale.FillBounds,
            )
        } else {
            Image(
                painter = painterResource(R.drawable.dof_scene_subject),
                contentDescription = "Motiv im Vordergrund",
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = zoom
                        scaleY = zoom
                        val radiusPx = subjectRadius
                        if (radiusPx > 0.4f) {
                            val blurPx = radiusPx * density
                            renderEffect = BlurEffect(blurPx, blurPx, TileMode.Clamp)
                        } else {
                            renderEffect = null
                        }
                    },
                contentScale = ContentScale.FillBounds,
            )
        }

        // Scrim + caption. Without an available camera a generic hint is shown.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .height(64.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.72f)),
                    ),
                ),
        )
        Text(
            text = if (cameraAvailable) caption else "Wähle deine Kamera und beobachte die Schärfeveränderung.",
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .padding(horizontal = 13.dp, vertical = 11.dp),
            color = DofText,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

private val DofRaised = Color(0xFF201A16)
private val DofText = Color(0xFFF2EEE9)
