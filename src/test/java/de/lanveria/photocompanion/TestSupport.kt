package de.lanveria.photocompanion

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import java.util.UUID
import javax.imageio.ImageIO

/** Marks the guided tour as done, so a test that is not about the tour starts where it expects. */
fun markTourCompleted() {
    ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("companion_intro_tour", Context.MODE_PRIVATE)
        .edit().putBoolean("companion_tour_completed_v1", true).commit()
}

/** The first view of [type] at or under [view], depth first. */
fun <T : View> findView(type: Class<T>, view: View): T? =
    if (type.isInstance(view)) type.cast(view)
    else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findView(type, group.getChildAt(it)) } }

/** Sends one gesture to [view] (call on the main thread): down at the first point, moves, up at the last. */
fun touch(view: View, points: List<Pair<Float, Float>>) {
    val start = SystemClock.uptimeMillis()
    points.forEachIndexed { index, (x, y) ->
        val action = when (index) {
            0 -> MotionEvent.ACTION_DOWN
            points.lastIndex -> MotionEvent.ACTION_UP
            else -> MotionEvent.ACTION_MOVE
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, x, y, 0))
    }
}

/** A small JPEG photo in the app's cache, as the photo picker hands one over. */
fun jpeg(): Uri {
    val file = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "${UUID.randomUUID()}.jpg")
    ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file)
    return Uri.fromFile(file)
}
