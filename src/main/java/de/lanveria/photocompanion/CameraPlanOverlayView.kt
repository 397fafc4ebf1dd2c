/*
 * Draws a camera plan on top of a MapLibre map and lets the user edit it by touch. On each draw,
 * the plan's latitude and longitude are projected to screen pixels to place a camera icon. When
 * the plan has a field of view, a filled sector with two edge lines, an axis line and two edge
 * handles fans out from the icon. The sector's screen shape is saved as a hit region so that later
 * touches can tell whether they land inside it. Touch gestures do not change the plan directly:
 * they report a new position or azimuth through the two constructor callbacks, and the view
 * redraws only when `plan` is assigned again.
 */
package de.lanveria.photocompanion

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Region
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

class CameraPlanOverlayView(
    context: Context,
    private val onPositionChanged: (LatLng) -> Unit,
    private val onAzimuthChanged: (Double) -> Unit
) : View(context) {

    /**
     * Both `map` and `plan` must be set, and the plan must have a latitude and longitude, before
     * anything is drawn or any touch is accepted.
     */
    var map: MapLibreMap? = null
    var plan: CameraPlanState? = null
        set(value) {
            field = value
            invalidate()
        }

    /**
     * At most one of these flags is set at a time. `ACTION_DOWN` picks one, and `ACTION_UP` or
     * `ACTION_CANCEL` clears both.
     */
    private var dragging = false
    private var rotatingDirection = false

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(56, 184, 121, 79)
        style = Paint.Style.FILL
    }

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(239, 178, 132)
        style = Paint.Style.STROKE
    }

    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(184, 121, 79)
        style = Paint.Style.FILL
    }

    private val markerBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }

    private val cameraBodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(13, 12, 11)
        style = Paint.Style.FILL
    }

    private val cameraLensPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(209, 154, 112)
        style = Paint.Style.FILL
    }

    private val cameraLensCenterPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(28, 37, 43)
        style = Paint.Style.FILL
    }

    /**
     * Holds the last drawn sector in view pixels. It is read by `ACTION_DOWN` to decide whether a
     * touch starts a rotation.
     */
    private val sectorHitRegion = Region()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val currentMap = map ?: return
        val currentPlan = plan ?: return
        val lat = currentPlan.latitude ?: return
        val lon = currentPlan.longitude ?: return
        // The region is cleared before the size and field-of-view checks. If either check returns
        // early, no touch can start a rotation.
        sectorHitRegion.setEmpty()
        if (width <= 0 || height <= 0) return

        // Projection can yield non-finite coordinates, for example when the point cannot be placed
        // on screen, so drawing stops here in that case.
        val center = PointF(currentMap.projection.toScreenLocation(LatLng(lat, lon)))
        if (!center.x.isFinite() || !center.y.isFinite()) return
        val density = resources.displayMetrics.density

        linePaint.strokeWidth = 3f * density
        // The marker is drawn here so it still appears when the field of view is null. It is drawn
        // again at the end so it sits on top of the sector.
        drawCameraMarker(canvas, center, density)

        val fov = currentPlan.fovDegrees ?: return
        val distance = 1_800.0
        val axisDistance = 1_224.0
        val path = Path()
        // Example: with azimuth 90 and fov 60, the start is 60, and the 19 bearings step by 60/18
        // ≈ 3.33 from 60 up to 120.
        val start = currentPlan.azimuthDegrees - fov / 2.0
        var started = false

        // Fan the field-of-view sector out from the camera position in 18 steps.
        repeat(19) { index ->
            val bearing = start + fov * index / 18.0
            val point = currentMap.projection.toScreenLocation(destination(lat, lon, bearing, distance))
            if (point.x.isFinite() && point.y.isFinite()) {
                // The first finite point is joined to the camera centre only when it is index 0.
                // Otherwise the path starts at that edge point. Each finite point is then
                // connected, and `close()` returns to the path's start.
                if (index == 0) path.moveTo(center.x, center.y) else if (!started) path.moveTo(point.x, point.y)
                started = true
                path.lineTo(point.x, point.y)
            }
        }
        path.close()
        // Clipping to the view bounds keeps the hit region within the visible area.
        sectorHitRegion.setPath(path, Region(0, 0, width, height))
        canvas.drawPath(path, fillPaint)

        // Reuses `start` (azimuth − fov/2), so the left edge line ends at the same point as the
        // sector's first arc point.
        val left =
            currentMap.projection.toScreenLocation(destination(lat, lon, start, distance))
        val right = currentMap.projection.toScreenLocation(
            destination(lat, lon, currentPlan.azimuthDegrees + fov / 2.0, distance)
        )
        canvas.drawLine(center.x, center.y, left.x, left.y, linePaint)
        canvas.drawLine(center.x, center.y, right.x, right.y, linePaint)

        val axis =
            currentMap.projection.toScreenLocation(destination(lat, lon, currentPlan.azimuthDegrees, axisDistance))
        canvas.drawLine(center.x, center.y, axis.x, axis.y, linePaint)

        // The handles' border uses the stroke width last set in `drawCameraMarker` (1 dp), not the
        // 3 pixels set at creation.
        val handleRadius = 5.5f * density
        canvas.drawCircle(left.x, left.y, handleRadius, markerBorderPaint)
        canvas.drawCircle(left.x, left.y, handleRadius * 0.72f, markerPaint)
        canvas.drawCircle(right.x, right.y, handleRadius, markerBorderPaint)
        canvas.drawCircle(right.x, right.y, handleRadius * 0.72f, markerPaint)

        drawCameraMarker(canvas, center, density)
    }

    /**
     * Draws a dark 21 dp disc with an icon on it: a rounded body, a small top bar, a lens and a
     * highlight dot. It sets `markerBorderPaint`'s stroke width several times, which affects any
     * later drawing that uses that paint.
     */
    private fun drawCameraMarker(canvas: Canvas, center: PointF, density: Float) {
        val bodyRadius = 21f * density
        canvas.drawCircle(center.x, center.y, bodyRadius, cameraBodyPaint)
        markerBorderPaint.strokeWidth = 1.5f * density
        canvas.drawCircle(center.x, center.y, bodyRadius, markerBorderPaint)

        val halfWidth = 14f * density
        val halfHeight = 9f * density
        val body = RectF(
            center.x - halfWidth,
            center.y - halfHeight,
            center.x + halfWidth,
            center.y + halfHeight
        )
        val rounded = 4f * density
        canvas.drawRoundRect(body, rounded, rounded, markerPaint)
        markerBorderPaint.strokeWidth = 1.5f * density
        canvas.drawRoundRect(body, rounded, rounded, markerBorderPaint)

        canvas.drawRect(
            center.x - 6f * density,
            center.y - 12f * density,
            center.x + 2f * density,
            center.y - 8f * density,
            markerPaint
        )
        canvas.drawCircle(center.x + 1f * density, center.y, 5.2f * density, cameraLensPaint)
        canvas.drawCircle(center.x + 1f * density, center.y, 3.3f * density, cameraLensCenterPaint)
        markerBorderPaint.strokeWidth = 1f * density
        canvas.drawCircle(center.x + 2f * density, center.y - 1f * density, 1.1f * density, markerBorderPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val currentMap = map ?: return false
        val currentPlan = plan ?: return false
        val lat = currentPlan.latitude ?: return false
        val lon = currentPlan.longitude ?: return false
        val center = PointF(currentMap.projection.toScreenLocation(LatLng(lat, lon)))
        // The hit radius is 26 dp, a little larger than the 21 dp marker disc, so touches near its
        // rim still count.
        val centerHit = hypot((event.x - center.x).toDouble(), (event.y - center.y).toDouble()).toFloat() <=
            26f * resources.displayMetrics.density

        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // In direction mode, only touches inside the sector and outside the marker start a
                // rotation. Otherwise, a touch on the marker starts a drag. Any other touch
                // returns false so the map receives it.
                if (currentPlan.adjustingDirection && !centerHit && sectorHitRegion.contains(event.x.toInt(), event.y.toInt())) {
                    rotatingDirection = true
                } else if (!currentPlan.adjustingDirection && centerHit) {
                    dragging = true
                } else {
                    return false
                }
                // This stops the parent from taking over the gesture while the user is dragging or
                // rotating.
                parent?.requestDisallowInterceptTouchEvent(true)
                true
            }
            MotionEvent.ACTION_MOVE -> {
                when {
                    dragging -> {
                        // The finger's screen point is converted back to map coordinates and
                        // reported as the new camera position.
                        onPositionChanged(currentMap.projection.fromScreenLocation(PointF(event.x, event.y)))
                        true
                    }
                    rotatingDirection -> {
                        val target = currentMap.projection.fromScreenLocation(PointF(event.x, event.y))
                        // The bearing runs from the plan's current position to the finger's map
                        // location and is reported as the new azimuth.
                        onAzimuthChanged(bearingBetween(lat, lon, target.latitude, target.longitude))
                        true
                    }
                    else -> false
                }
            }
            // Parent interception is released only if this view claimed the gesture on
            // `ACTION_DOWN`.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging || rotatingDirection) {
                    dragging = false
                    rotatingDirection = false
                    parent?.requestDisallowInterceptTouchEvent(false)
                    true
                } else {
                    false
                }
            }
            else -> false
        }
    }
}
