/*
 * Draws a direction overlay on top of a MapLibre map and lets the user drag its camera marker. On
 * each draw it projects the observer location from state to the screen. It then projects points a
 * zoom-dependent distance away along the camera bearing, the field-of-view edges and the sun or
 * moon azimuth. From these it draws a translucent cone, an axis line, and body rays with icon
 * markers. Map and state are read fresh on every draw and touch, and nothing is cached between
 * frames. A drag that starts on the camera marker reports new map coordinates through
 * onCameraPositionChange and moves nothing itself.
 */
package de.lanveria.photocompanion

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.sin

internal class CelestialMapOverlayView(context: Context) : View(context) {
    /**
     * Both map and state must be set before anything is drawn or handled; if either is null,
     * onDraw draws nothing and onTouchEvent returns false.
     */
    var map: MapLibreMap? = null
    var state: AstronomyMapState? = null
    /**
     * Receives the map coordinate under the finger while the camera marker is dragged; the view
     * never changes state itself, so the drawing moves only when a new state is assigned.
     */
    var onCameraPositionChange: ((LatLng) -> Unit)? = null

    /**
     * True from an ACTION_DOWN on the camera marker until the next ACTION_UP or ACTION_CANCEL.
     */
    private var draggingCamera = false
    private val sunPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(241, 177, 103)
        strokeWidth = 5f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val moonPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(151, 203, 255)
        strokeWidth = 5f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * Low alpha keeps the map visible under the filled cone.
     */
    private val fovFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(58, 218, 151, 103)
        style = Paint.Style.FILL
    }
    private val fovEdgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeWidth = 2.5f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val fovAxisPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(241, 177, 103)
        strokeWidth = 4f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeWidth = 2.5f
        style = Paint.Style.STROKE
    }
    /**
     * Shared by the camera and body markers; drawCameraMarker changes its color briefly and must
     * restore it before a body marker's halo is drawn.
     */
    private val markerHaloPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(226, 13, 12, 11)
        style = Paint.Style.FILL
    }
    /**
     * Color is set right before each fill, so it holds no fixed value.
     */
    private val markerFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val cameraLensPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(209, 154, 112)
        style = Paint.Style.FILL
    }

    init {
        // Drawing is explicitly enabled, and the overlay is kept out of accessibility services.
        setWillNotDraw(false)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val mapState = state ?: return
        val mapLibre = map ?: return
        val projection = mapLibre.projection ?: return
        // Observer location in screen pixels; the cone and every ray start here, and a non-finite
        // result aborts the whole draw.
        val origin = projection.toScreenLocation(LatLng(mapState.latitude, mapState.longitude))
        if (!origin.x.isFinite() || !origin.y.isFinite()) return

        // Zoom 12 is the fallback. Each zoom step halves the ray, and cos(latitude) shortens it
        // away from the equator: at latitude 0, zoom 12 gives 39,135,758.48 / 4096 ≈ 9555; zoom 6
        // gives ≈ 611,496, clamped to 150,000; zoom 20 gives ≈ 37, raised to 500.
        val zoom = map?.cameraPosition?.zoom ?: 12.0
        // Ray length follows the zoom level so it keeps a similar on-screen size
        val rayLength = (cos(Math.toRadians(mapState.latitude)) * 39_135_758.48 / 2.0.pow(zoom))
            .coerceIn(500.0, 150_000.0)
        // The cone follows the explicit camera azimuth when set; otherwise it follows the sun in
        // SUN and BOTH modes and the moon in MOON mode.
        val cameraBearing = mapState.cameraAzimuthDegrees
            ?: when (mapState.mode) {
                CelestialDisplayMode.SUN, CelestialDisplayMode.BOTH -> mapState.sun.azimuth
                CelestialDisplayMode.MOON -> mapState.moon.azimuth
            }
        // A missing field of view defaults to 60°, and the clamp keeps the cone from collapsing or
        // reaching a half turn; with bearing 90 and 60°, the edges lie at bearings 60 and 120.
        val horizontalFov = (mapState.horizontalFovDegrees ?: 60.0).coerceIn(2.0, 178.0)
        val halfFov = horizontalFov / 2.0
        // Each edge point lies rayLength away along its edge bearing and is then projected to
        // screen.
        val fovLeft = projection.toScreenLocation(
            destination(mapState.latitude, mapState.longitude, cameraBearing - halfFov, rayLength)
        )
        val fovRight = projection.toScreenLocation(
            destination(mapState.latitude, mapState.longitude, cameraBearing + halfFov, rayLength)
        )
        // The cone, its axis and the camera marker are all skipped when either edge fails to
        // project, so the marker can vanish while body rays still draw.
        if (
            fovLeft.x.isFinite() && fovLeft.y.isFinite() &&
            fovRight.x.isFinite() && fovRight.y.isFinite()
        ) {
            val cone = android.graphics.Path().apply {
                moveTo(origin.x, origin.y)
                lineTo(fovLeft.x, fovLeft.y)
                lineTo(fovRight.x, fovRight.y)
                close()
            }
            // Fill first, then the white edge on top of it.
            canvas.drawPath(cone, fovFillPaint)
            canvas.drawPath(cone, fovEdgePaint)
            val cameraAxis = projection.toScreenLocation(
                destination(mapState.latitude, mapState.longitude, cameraBearing, rayLength)
            )
            if (cameraAxis.x.isFinite() && cameraAxis.y.isFinite()) {
                canvas.drawLine(origin.x, origin.y, cameraAxis.x, cameraAxis.y, fovAxisPaint)
            }
            // Drawn after the cone and axis so the marker covers their apex.
            drawCameraMarker(canvas, origin.x, origin.y)
        }

        val bodiesToDraw = when (mapState.mode) {
            CelestialDisplayMode.SUN -> listOf(CelestialBody.SUN)
            CelestialDisplayMode.MOON -> listOf(CelestialBody.MOON)
            CelestialDisplayMode.BOTH -> listOf(CelestialBody.SUN, CelestialBody.MOON)
        }
        // Each body ray has the same length as the cone; a body whose end point does not project
        // is skipped alone, and the other body is still drawn.
        bodiesToDraw.forEach { body ->
            val position = if (body == CelestialBody.SUN) mapState.sun else mapState.moon
            val target = projection.toScreenLocation(
                destination(mapState.latitude, mapState.longitude, position.azimuth, rayLength)
            )
            if (!target.x.isFinite() || !target.y.isFinite()) return@forEach
            val paint = if (body == CelestialBody.SUN) sunPaint else moonPaint
            // Below the horizon the ray is dashed, 13 on and 9 off; otherwise the effect is reset
            // to null because the same paint is reused on every frame.
            paint.pathEffect = if (position.altitude < 0.0) {
                DashPathEffect(floatArrayOf(13f, 9f), 0f)
            } else {
                null
            }
            canvas.drawLine(origin.x, origin.y, target.x, target.y, paint)
            // The marker is drawn after the line so it sits over the ray end.
            drawCelestialMarker(canvas, target.x, target.y, body)
        }
    }

    /**
     * Only gestures that start on the camera marker are consumed; all others return false, so
     * other views still receive them.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val mapLibre = map ?: return false
        val mapState = state ?: return false
        val origin = mapLibre.projection.toScreenLocation(LatLng(mapState.latitude, mapState.longitude))
        // Touches within this radius of the camera marker start a drag
        val touchRadius = 25f * resources.displayMetrics.density
        // The 25 dp touch radius is 5 dp wider than the 20 dp marker circle, for example 75 px
        // against 60 px at density 3.
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The drag decision is made once, on ACTION_DOWN; returning true there is what
                // makes later MOVE and UP events arrive here.
                draggingCamera = hypot((event.x - origin.x).toDouble(), (event.y - origin.y).toDouble()).toFloat() <= touchRadius
                if (draggingCamera) {
                    // Stops parent views from intercepting the gesture while the marker is
                    // dragged.
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                draggingCamera
            }
            MotionEvent.ACTION_MOVE -> {
                if (!draggingCamera) return false
                // Each move reports the map coordinate under the finger; the marker stays where
                // state puts it until the callback's owner assigns a new state.
                onCameraPositionChange?.invoke(mapLibre.projection.fromScreenLocation(PointF(event.x, event.y)))
                true
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // Reports whether this gesture was a drag, clears the flag and lets the parent
                // intercept again.
                val consumed = draggingCamera
                draggingCamera = false
                parent?.requestDisallowInterceptTouchEvent(false)
                consumed
            }
            else -> draggingCamera
        }
    }

    /**
     * Camera icon over a 20 dp dark halo with a thin white ring: a 26 × 16 dp rounded body, a
     * trapezoid on its top edge, and a two-tone lens shifted 1 dp right.
     */
    private fun drawCameraMarker(canvas: Canvas, x: Float, y: Float) {
        val density = resources.displayMetrics.density
        canvas.drawCircle(x, y, 20f * density, markerHaloPaint)
        // The ring is drawn thinner for a moment; the width is set back at the end of this method.
        outlinePaint.strokeWidth = 1.5f * density
        canvas.drawCircle(x, y, 20f * density, outlinePaint)

        val body = RectF(x - 13f * density, y - 8f * density, x + 13f * density, y + 8f * density)
        markerFillPaint.color = Color.rgb(184, 121, 79)
        canvas.drawRoundRect(body, 3.5f * density, 3.5f * density, markerFillPaint)

        val roof = android.graphics.Path().apply {
            moveTo(x - 6f * density, y - 8f * density)
            lineTo(x - 3f * density, y - 12f * density)
            lineTo(x + 3f * density, y - 12f * density)
            lineTo(x + 6f * density, y - 8f * density)
            close()
        }
        canvas.drawPath(roof, markerFillPaint)

        val lensCenterX = x + 1f * density
        canvas.drawCircle(lensCenterX, y, 5f * density, cameraLensPaint)
        // The halo paint is borrowed for the dark lens center, and its color is restored next
        // because drawCelestialMarker draws halos with it.
        markerHaloPaint.color = Color.rgb(28, 37, 43)
        canvas.drawCircle(lensCenterX, y, 3f * density, markerHaloPaint)
        markerHaloPaint.color = Color.argb(226, 13, 12, 11)
        // Restores the width the paint was built with, which drawCelestialMarker's outlines rely
        // on.
        outlinePaint.strokeWidth = 2.5f
    }

    /**
     * Draws a sun or moon icon centered on the ray end, over a dark halo of 15 dp (11 dp radius
     * plus 4).
     */
    private fun drawCelestialMarker(canvas: Canvas, x: Float, y: Float, body: CelestialBody) {
        val density = resources.displayMetrics.density
        val radius = 11f * density
        canvas.drawCircle(x, y, radius + 4f * density, markerHaloPaint)
        if (body == CelestialBody.SUN) {
            val color = sunPaint.color
            // A fresh paint is built on each call to draw the rays in the sun color.
            val rayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = color
                strokeWidth = 2f * density
                strokeCap = Paint.Cap.ROUND
            }
            // Eight rays at 45° steps, each from 0.72 to 1.12 of the radius; at 11 dp that is
            // about 7.9 to 12.3 dp, so the rays start just outside the 6.8 dp disk drawn after
            // them.
            repeat(8) { index ->
                val angle = Math.toRadians(index * 45.0)
                canvas.drawLine(
                    x + cos(angle).toFloat() * (radius * 0.72f),
                    y + sin(angle).toFloat() * (radius * 0.72f),
                    x + cos(angle).toFloat() * (radius * 1.12f),
                    y + sin(angle).toFloat() * (radius * 1.12f),
                    rayPaint,
                )
            }
            markerFillPaint.color = color
            canvas.drawCircle(x, y, radius * 0.62f, markerFillPaint)
            canvas.drawCircle(x, y, radius * 0.62f, outlinePaint)
        } else {
            val color = moonPaint.color
            // The crescent is built from four cubic curves that start and end at the same point,
            // (0.72r, -0.68r) from the center, so close() adds no visible segment.
            val moon = android.graphics.Path().apply {
                moveTo(x + radius * 0.72f, y - radius * 0.68f)
                cubicTo(
                    x - radius * 0.22f, y - radius * 1.05f,
                    x - radius * 0.86f, y - radius * 0.35f,
                    x - radius * 0.68f, y + radius * 0.28f,
                )
                cubicTo(
                    x - radius * 0.44f, y + radius * 1.02f,
                    x + radius * 0.48f, y + radius * 0.93f,
                    x + radius * 0.84f, y + radius * 0.30f,
                )
                cubicTo(
                    x + radius * 0.35f, y + radius * 0.54f,
                    x - radius * 0.05f, y + radius * 0.32f,
                    x - radius * 0.08f, y - radius * 0.12f,
                )
                cubicTo(
                    x - radius * 0.10f, y - radius * 0.40f,
                    x + radius * 0.22f, y - radius * 0.62f,
                    x + radius * 0.72f, y - radius * 0.68f,
                )
                close()
            }
            markerFillPaint.color = color
            canvas.drawPath(moon, markerFillPaint)
            canvas.drawPath(moon, outlinePaint)
        }
        outlinePaint.strokeWidth = 2.5f
    }

    /**
     * Computes a power through exp and ln and is used here only for 2^zoom, for example exp(12 ·
     * ln 2) ≈ 4096; a base of zero or below gives no real result.
     */
    private fun Double.pow(power: Double): Double = exp(power * ln(this))
}
