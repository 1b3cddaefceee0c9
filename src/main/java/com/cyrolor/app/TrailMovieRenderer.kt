/*
 * Turns a list of stops into a portrait video, one frame at a time. It fetches the road legs
 * between stops and builds a timeline from fixed section lengths and each stop's narration
 * durations. For each frame it derives a map camera, waits for a main-thread map snapshot,
 * colour-grades it and draws the overlays onto one reused bitmap, then passes that bitmap to the
 * encoder. Every timeline helper recomputes from the same stop and leg lists, so the frame loop,
 * the overlay and the returned narration start times agree only while these helpers share their
 * arithmetic. All drawing helpers mutate one shared Paint and TextPaint, so each helper sets the
 * paint state it needs. The map snapshotter is created lazily, is only touched inside posts to the
 * main looper, and is cancelled there when rendering ends.
 */
package com.cyrolor.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.File
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.tan
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.Style
import org.maplibre.android.snapshotter.MapSnapshotter

/**
 * Renders one movie per call to render. The cancelled flag is polled before every frame and during
 * every snapshot wait, so setting it from another thread stops rendering at the next check with a
 * CancellationException.
 */
class TrailMovieRenderer(
    private val context: Context,
    private val cancelled: AtomicBoolean,
) {
    /**
     * Main-looper handler. Every snapshotter creation, start and cancel is posted through it, so
     * the snapshotter field is only read and written on that thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Output frame size in pixels and frame rate. The snapshot, the frame bitmap, the encoder and
     * all overlay coordinates assume these values.
     */
    private val width = 720
    private val height = 1280
    private val fps = 24
    /**
     * Palette shared by the overlay helpers. Each is an opaque colour, so callers set alpha
     * separately after assigning it.
     */
    private val ink = Color.rgb(12, 53, 73)
    private val teal = Color.rgb(0, 171, 155)
    private val brandBlue = Color.rgb(23, 111, 242)
    private val brandMutedBlue = Color.rgb(54, 121, 182)
    private val white = Color.rgb(249, 252, 250)
    /**
     * Shared, mutable paint. Helpers change its shader, style, alpha, stroke, path effect and text
     * settings, and most reset alpha to 255 and clear the shader before returning, so a helper
     * that draws with it must set every property it relies on.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Shared text paint used by label. Its shadow layer stays set between calls until it is
     * cleared explicitly.
     */
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Created on the first snapshot and reused for every later frame; only the camera position
     * changes per frame. It is nulled again in the main-thread cleanup posted by render.
     */
    private var snapshotter: MapSnapshotter? = null
    /**
     * Taken when the renderer is constructed, not when render starts, so the 15-minute limit in
     * ensureActive counts from construction.
     */
    private val started = SystemClock.elapsedRealtime()
    /**
     * Fixed section lengths in seconds. The intro and outro bracket the movie, and the travel
     * constants shape each leg. Narration durations can only lengthen the first stop and the
     * travel segments, never shorten them below these values.
     */
    private val introSeconds = 5.5
    private val firstApproachSeconds = 2.6
    private val firstStopSeconds = 6.0
    private val dwellSeconds = 5.2
    private val walkingTravelSeconds = 7.1
    private val carDepartureSeconds = 3.6
    private val carArrivalSeconds = 3.7
    private val outroSeconds = 6.5

    /**
     * Runs the whole pipeline on the calling thread, which must not be the main looper: snapshot
     * blocks while waiting for a main-thread post to deliver. Progress is reported every sixth
     * frame as a fraction up to 0.98, and 1.0 is reported only after the encoder finishes. The
     * result pairs the total duration with the stop and travel narration start times from the same
     * timeline the frames used.
     */
    internal fun render(spec: MovieSpec, output: File, progress: (Double) -> Unit): TrailMovieRenderResult {
        // One leg per consecutive pair of stops is expected. The timeline reads stops[index] for
        // every leg index up to route.size, so stops must outnumber legs.
        val legs = TrailMovieRoute.fetch(spec.stops)
        val walker = BitmapFactory.decodeResource(
            context.resources,
            if (spec.gender == "FEMALE") R.drawable.trail_walker_female else R.drawable.trail_walker_male
        ) ?: error("Yürüyen insan görseli yüklenemedi.")
        // Each sprite sheet is scanned once into eight trimmed cell rectangles. The bitmaps and
        // rectangles are reused for every frame.
        val walkFrames = walkerFrames(walker)
        val celebration = BitmapFactory.decodeResource(
            context.resources,
            if (spec.gender == "FEMALE") R.drawable.trail_celebration_female else R.drawable.trail_celebration_male
        ) ?: error("Kutlama insan görseli yüklenemedi.")
        val celebrationFrames = walkerFrames(celebration)
        val brandPin = BitmapFactory.decodeResource(context.resources, R.drawable.trail_brand_pin)
            ?: error("Sesini Bırak logosu yüklenemedi.")
        val car = BitmapFactory.decodeResource(context.resources, R.drawable.trail_car)
            ?: error("Araç görseli yüklenemedi.")
        // Duration example: a 40.3 s timeline at 24 fps gives ceil(967.2) = 968 frames, so the
        // last frame starts just before the end.
        val duration = movieDuration(spec.stops, legs)
        val frameCount = ceil(duration * fps).toInt()
        // One frame bitmap is cleared and redrawn for every frame, so nothing carries over between
        // frames except the white fill step below.
        val frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(frameBitmap)
        // The outer finally releases the sprite bitmaps and the snapshotter even when encoding
        // fails, times out or is cancelled.
        try {
            // use closes the encoder on every exit path. finish runs only after the last frame is
            // encoded successfully.
            TrailMovieEncoder(output, width, height, fps).use { encoder ->
                for (frame in 0 until frameCount) {
                    // Checked once per frame, and again inside snapshot while it waits, so
                    // cancellation takes effect within about 200 ms.
                    ensureActive()
                    // Frame time in seconds. Every camera and overlay decision is a pure function
                    // of it, so any single frame can be rendered without state from earlier
                    // frames.
                    val time = frame.toDouble() / fps
                    val camera = cameraAt(time, spec.stops, legs)
                    // Only the leg currently being travelled is projected into screen space.
                    // Between legs this list is empty and the ribbon has nothing to draw.
                    val currentRoad = activeRoad(time, spec.stops, legs)
                    // Blocks until the main thread delivers a snapshot bitmap this loop now owns;
                    // the finally below recycles it after encoding.
                    val snapshot = snapshot(camera, spec.stops, currentRoad)
                    try {
                        // Clears the previous frame first, so areas the snapshot does not cover
                        // never show stale pixels.
                        canvas.drawColor(white)
                        // A new filtered paint is built for every frame, separate from the shared
                        // overlay paint, so the colour grade never leaks into overlay drawing.
                        val mapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                        // Saturation is raised by 1.22 first. The next matrix then scales R, G and
                        // B by 1.06 and subtracts 7, so a mid grey of 128 becomes about 128.7 and
                        // white 255 clamps at 255.
                        val premiumGrade = ColorMatrix().apply { setSaturation(1.22f) }
                        premiumGrade.postConcat(ColorMatrix(floatArrayOf(
                            1.06f, 0f, 0f, 0f, -7f,
                            0f, 1.06f, 0f, 0f, -7f,
                            0f, 0f, 1.06f, 0f, -7f,
                            0f, 0f, 0f, 1f, 0f,
                        )))
                        mapPaint.colorFilter = ColorMatrixColorFilter(premiumGrade)
                        // The snapshot has the same size as the frame and is drawn at the origin
                        // unscaled, so stop and road pixels from the snapshot line up with the
                        // overlay.
                        canvas.drawBitmap(snapshot.bitmap, 0f, 0f, mapPaint)
                        // The overlay reads the stop pixels and the sampled road pixels produced
                        // by the same snapshot, so pins and ribbon match this frame's camera.
                        drawOverlay(canvas, spec, snapshot.points, snapshot.road, walker, walkFrames, celebration, celebrationFrames, brandPin, car, legs, time)
                        // The presentation time is in nanoseconds: frame 48 at 24 fps gives 48 *
                        // 1e9 / 24 = 2e9, i.e. 2 s. The multiplication happens in Long before the
                        // division, so it neither truncates nor overflows.
                        encoder.frame(frameBitmap, frame * 1_000_000_000L / fps)
                    } finally {
                        // Recycled right after encoding, so at most one snapshot bitmap is held
                        // per frame.
                        snapshot.bitmap.recycle()
                    }
                    // Scaled to 0.98 so that the final 1.0 is reserved for after encoder.finish.
                    // Example: frame 0 of 968 reports about 0.001.
                    if (frame % 6 == 0) progress(((frame + 1).toDouble() / frameCount * 0.98))
                }
                // Called inside use so the encoder is finalised before it is closed.
                encoder.finish()
            }
            progress(1.0)
        } finally {
            walker.recycle()
            celebration.recycle()
            brandPin.recycle()
            car.recycle()
            frameBitmap.recycle()
            // Cancelling and clearing the snapshotter is posted, not done inline, because the
            // snapshotter is only touched on the main looper. A later render on this instance
            // creates a new one.
            main.post {
                snapshotter?.cancel()
                snapshotter = null
            }
        }
        // Built after the finally, so it is returned only when every frame was encoded without
        // exception.
        return TrailMovieRenderResult(
            duration,
            narrationStarts(spec.stops, legs),
            travelNarrationStarts(spec.stops, legs)
        )
    }

    /**
     * Two stop conditions. The shared flag raises a CancellationException, and more than 15
     * minutes since construction raises an IllegalStateException through error.
     */
    private fun ensureActive() {
        if (cancelled.get()) throw CancellationException("Film oluşturma iptal edildi.")
        // 15 * 60 * 1000 = 900,000 ms, compared against the elapsed realtime clock, which keeps
        // counting during device sleep.
        if (SystemClock.elapsedRealtime() - started >= 15 * 60 * 1000) {
            error("Film oluşturma zaman aşımına uğradı. Tekrar deneyebilirsin.")
        }
    }

    /**
     * Bridges the main-thread, callback-based snapshotter to this blocking render thread. A
     * one-slot queue carries either the finished snapshot or a failure. A closed flag tells late
     * callbacks that the caller has given up, so they recycle their bitmap instead of leaking it.
     */
    private fun snapshot(camera: MovieCamera, stops: List<MovieStop>, road: List<RoutePoint>): MovieSnapshot {
        // Capacity 1: only the first result offered is kept. Any later offer returns false, and
        // the success callback uses that to recycle the surplus bitmap.
        val channel = ArrayBlockingQueue<Result<MovieSnapshot>>(1)
        // Set once the waiting side stops listening, on timeout, cancellation or failure. Both the
        // post and the callback check it before doing work.
        val closed = AtomicBoolean(false)
        main.post {
            // Skips creating the snapshot when the waiting side has already given up before the
            // post ran.
            if (closed.get() || cancelled.get()) return@post
            try {
                // Makes sure the map library is initialised before a snapshotter is built.
                MapLibre.getInstance(context)
                val position = CameraPosition.Builder()
                    .target(LatLng(camera.latitude, camera.longitude))
                    .zoom(camera.zoom)
                    .tilt(camera.tilt)
                    .bearing(camera.bearing)
                    .build()
                // The first call builds the snapshotter with the frame size and a remote style,
                // hiding the logo and attribution; later calls reuse it. The overlay draws its own
                // attribution label instead.
                val current = snapshotter ?: MapSnapshotter(
                    context,
                    MapSnapshotter.Options(width, height)
                        .withStyleBuilder(Style.Builder().fromUri("https://tiles.openfreemap.org/styles/bright"))
                        .withCameraPosition(position)
                        .withLogo(false)
                        .withAttribution(false)
                ).also { snapshotter = it }
                // Needed on reuse, since the position given in Options applies only when the
                // snapshotter is first built.
                current.setCameraPosition(position)
                // The success callback runs on the main thread. It converts every stop and the
                // sampled road into pixel positions with this snapshot's projection before handing
                // the result to the waiting thread.
                current.start({ map ->
                    if (closed.get() || cancelled.get()) {
                        map.bitmap.recycle()
                        return@start
                    }
                    // Keeps about 90 road points. Example: 400 points gives stride ceil(4.44) = 5,
                    // keeping indices 0, 5, …, 395 plus the last index 399, i.e. 81 points.
                    val stride = ceil(road.size / 90.0).toInt().coerceAtLeast(1)
                    // The last point is always kept so the ribbon reaches the leg's end even when
                    // the stride skips it.
                    val sampled = road.filterIndexed { index, _ -> index % stride == 0 || index == road.lastIndex }
                    val snapshot = MovieSnapshot(
                        map.bitmap,
                        stops.map { stop -> map.pixelForLatLng(LatLng(stop.latitude, stop.longitude)) },
                        sampled.map { point -> map.pixelForLatLng(LatLng(point.latitude, point.longitude)) }
                    )
                    // When the slot is already filled, this bitmap would never reach a consumer,
                    // so it is recycled here.
                    if (!channel.offer(Result.success(snapshot))) map.bitmap.recycle()
                }) { message ->
                    channel.offer(Result.failure(IllegalStateException("Harita hazırlanamadı: $message")))
                }
            } catch (throwable: Throwable) {
                channel.offer(Result.failure(throwable))
            }
        }
        val deadline = SystemClock.elapsedRealtime() + 45_000
        try {
            do {
                ensureActive()
                // Waits in 200 ms slices so cancellation and the 15-minute limit are rechecked
                // while the map loads. getOrThrow rethrows a failure offered by either callback or
                // the catch above.
                channel.poll(200, TimeUnit.MILLISECONDS)?.let { return it.getOrThrow() }
            } while (SystemClock.elapsedRealtime() < deadline)
            // Reached after 45 s without a result. The error raised here passes through the catch
            // below like any other failure.
            error("Harita yüklenemedi. İnternet bağlantını kontrol edip tekrar dene.")
        } catch (throwable: Throwable) {
            // Any exit by exception marks the request closed, so a snapshot that arrives later
            // recycles its own bitmap.
            closed.set(true)
            // A result that arrived between the last poll and the closed flag is drained here and
            // its bitmap recycled.
            channel.poll()?.getOrNull()?.bitmap?.recycle()
            throw throwable
        }
    }

    /**
     * Cubic smoothstep on input clamped to 0..1: 3p² - 2p³. Example: 0.25 gives 0.15625; any input
     * at or below 0 gives 0, at or above 1 gives 1.
     */
    private fun smooth(value: Double): Double {
        val p = value.coerceIn(0.0, 1.0)
        return p * p * (3 - 2 * p)
    }

    /**
     * Quintic ease on clamped input: 6p⁵ - 15p⁴ + 10p³. Its first and second derivatives are zero
     * at both ends. Example: 0.5 gives 0.5, 0.25 gives about 0.104.
     */
    private fun cinematicEase(value: Double): Double {
        val p = value.coerceIn(0.0, 1.0)
        return p * p * p * ((p * ((6 * p) - 15)) + 10)
    }

    /**
     * Normalises a longitude into [-180, 180). Example: 190 gives ((370 % 360) + 360) % 360 - 180
     * = -170; the extra + 360 keeps negative inputs positive before the final modulo.
     */
    private fun wrap(lon: Double): Double = ((lon + 180) % 360 + 360) % 360 - 180

    /**
     * Linear interpolation with no clamping: p outside 0..1 extrapolates.
     */
    private fun mix(a: Double, b: Double, p: Double): Double = a * (1 - p) + b * p

    /**
     * Turns along the shorter arc, applying smoothstep to p. Example: from 350 to 10 gives delta
     * ((10 - 350 + 540) % 360) - 180 = 20, so at p = 1 the result is (350 + 20 + 360) % 360 = 10,
     * passing through north rather than swinging 340 degrees.
     */
    private fun mixBearing(from: Double, to: Double, p: Double): Double {
        val delta = ((to - from + 540) % 360) - 180
        return (from + delta * smooth(p) + 360) % 360
    }

    private fun mercator(lat: Double): Double {
        val clamped = lat.coerceIn(-85.0, 85.0)
        return ln(tan(Math.PI / 4 + Math.toRadians(clamped) / 2))
    }

    private fun unmercator(y: Double): Double = Math.toDegrees(2 * atan(exp(y)) - Math.PI / 2)

    private fun overview(stops: List<MovieStop>): MovieCamera {
        val center = stops.first().longitude
        val lons = stops.map { center + wrap(it.longitude - center) }
        val ys = stops.map { mercator(it.latitude) }
        val lonSpan = ((lons.max() - lons.min()) / 360).coerceAtLeast(0.002)
        val ySpan = ((ys.max() - ys.min()) / (2 * Math.PI)).coerceAtLeast(0.002)
        val zoom = minOf(
            log2((width - 240) / (512 * lonSpan)),
            log2((height - 560) / (512 * ySpan))
        ).coerceIn(0.5, 13.5)
        return MovieCamera(wrap((lons.min() + lons.max()) / 2), unmercator((ys.min() + ys.max()) / 2), zoom, 12.0, 0.0)
    }

    /**
     * Close-up camera used at stops, at the start and at the end: zoom 18.88, tilt 55, bearing
     * north. Later code overrides zoom and bearing with copy.
     */
    private fun closeCamera(stop: MovieStop): MovieCamera {
        return MovieCamera(stop.longitude, stop.latitude, 18.88, 55.0, 0.0)
    }

    /**
     * Estimates the heading at a leg fraction from two points 0.008 apart, clamped at the leg's
     * ends, using the initial great-circle bearing formula. Example: a point due east of the other
     * gives atan2(positive, about 0) = 90 degrees. The result is shifted into 0..360.
     */
    private fun routeBearing(leg: RoadLeg, progress: Double): Double {
        // At the ends the window collapses to one side, e.g. 0..0.008 at progress 0, so the
        // heading still comes from two different samples.
        val from = leg.pointAt((progress - 0.008).coerceAtLeast(0.0))
        val to = leg.pointAt((progress + 0.008).coerceAtMost(1.0))
        val lat1 = Math.toRadians(from.latitude)
        val lat2 = Math.toRadians(to.latitude)
        // Wrapping the longitude difference keeps legs across the antimeridian from producing a
        // near-reverse heading.
        val dLon = Math.toRadians(wrap(to.longitude - from.longitude))
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    private fun between(a: MovieCamera, b: MovieCamera, p: Double): MovieCamera {
        val value = smooth(p)
        return MovieCamera(
            wrap(a.longitude + wrap(b.longitude - a.longitude) * value),
            unmercator(mercator(a.latitude) * (1 - value) + mercator(b.latitude) * value),
            a.zoom * (1 - value) + b.zoom * value,
            a.tilt * (1 - value) + b.tilt * value,
            a.bearing * (1 - value) + b.bearing * value
        )
    }

    /**
     * Walking legs take a fixed 7.1 s. Driving legs grow with the log of the leg length divided by
     * 3000, clamped to 12.6..18.2 s. Example: length 30000 gives 10, so 12.6 + ln(10) * 1.2 ≈
     * 15.36 s.
     */
    private fun travelDuration(leg: RoadLeg): Double {
        if (!leg.driving) return walkingTravelSeconds
        // Floored at 1 so the logarithm is never negative and short drives stay at 12.6 s.
        val kilometers = (leg.length / 3_000.0).coerceAtLeast(1.0)
        return (12.6 + ln(kilometers) * 1.2).coerceIn(12.6, 18.2)
    }

    /**
     * Seconds from the start of a segment to the start of its narration. The first stop waits 2.95
     * s, just after the 2.6 s walk-in. A stop reached by car waits the whole 3.6 s departure
     * scene. A stop reached on foot waits 0.55 s.
     */
    private fun narrationOffset(index: Int, route: List<RoadLeg>): Double =
        when {
            index == 0 -> firstApproachSeconds + 0.35
            route[index - 1].driving -> carDepartureSeconds
            else -> 0.55
        }

    /**
     * A segment lasts at least its travel animation, and is stretched when the travel narration,
     * started at its offset plus 0.18 s of tail, would run past it. Example: walking, previous leg
     * on foot, an 8 s narration gives 0.55 + 8 + 0.18 = 8.73 s, which beats 7.1 s.
     */
    private fun segmentTravelDuration(index: Int, stops: List<MovieStop>, route: List<RoadLeg>): Double =
        maxOf(
            travelDuration(route[index - 1]),
            narrationOffset(index, route) + stops[index].travelNarrationDuration + 0.18
        )

    /**
     * At least 6.35 s; longer when the first stop's narration, started at 2.95 s plus 0.45 s of
     * tail, needs it. Example: 4 s of narration gives 7.4 s. The empty route is never read because
     * index 0 returns first.
     */
    private fun firstStopDuration(stop: MovieStop): Double =
        maxOf(
            firstApproachSeconds + 3.75,
            narrationOffset(0, emptyList()) + stop.narrationDuration + 0.45
        )

    /**
     * Extra time at a later stop for its narration, with 0.4 s of padding. Example: 3 s becomes
     * 3.4 s. A stop with no narration adds nothing.
     */
    private fun locationNarrationHold(stop: MovieStop): Double =
        if (stop.narrationDuration > 0.0) stop.narrationDuration + 0.05 + 0.35 else 0.0

    /**
     * Total length: intro, first stop, then for each leg its travel segment, the arrival stop's
     * narration hold and the dwell, and finally the outro. Each stop after the first contributes
     * segment + hold + 5.2 s.
     */
    private fun movieDuration(stops: List<MovieStop>, route: List<RoadLeg>): Double {
        var duration = introSeconds + firstStopDuration(stops.first())
        // Runs from 1 to route.size, so segment index i ends at stops[i] and uses route[i - 1].
        for (index in 1..route.size) {
            duration += segmentTravelDuration(index, stops, route) +
                locationNarrationHold(stops[index]) + dwellSeconds
        }
        return duration + outroSeconds
    }

    /**
     * Start times in the movie for each stop's own narration. The first begins 2.95 s after the
     * intro. Each later one begins 0.05 s after its travel segment ends. The cursor advances by
     * exactly the amounts movieDuration adds, so starts line up with the frames.
     */
    private fun narrationStarts(stops: List<MovieStop>, route: List<RoadLeg>): List<Double> {
        var cursor = introSeconds
        return stops.mapIndexed { index, stop ->
            if (index == 0) {
                // For the first stop: 5.5 + 2.95 = 8.45 s.
                val start = introSeconds + narrationOffset(0, route)
                cursor += firstStopDuration(stop)
                start
            } else {
                val travel = segmentTravelDuration(index, stops, route)
                // The later stop's narration starts at arrival plus 0.05 s, the same 0.05 included
                // in locationNarrationHold.
                val start = cursor + travel + 0.05
                cursor += travel + locationNarrationHold(stop) + dwellSeconds
                start
            }
        }
    }

    /**
     * Start times for the narration played while travelling to each stop. The first entry is -1
     * because no leg leads to the first stop.
     */
    private fun travelNarrationStarts(stops: List<MovieStop>, route: List<RoadLeg>): List<Double> {
        var cursor = introSeconds + firstStopDuration(stops.first())
        return stops.mapIndexed { index, stop ->
            if (index == 0) -1.0 else {
                // The narration starts at the segment's start plus the offset for how this stop is
                // reached, e.g. 3.6 s into a driving segment, once the departure scene is over.
                val start = cursor + narrationOffset(index, route)
                cursor += segmentTravelDuration(index, stops, route) +
                    locationNarrationHold(stop) + dwellSeconds
                start
            }
        }
    }

    /**
     * Movie time at which a stop's pin starts to appear. The first stop's pin appears 0.4 s before
     * the intro ends. A later pin appears 1.55 s before its travel segment ends, so it pops in
     * during the final approach.
     */
    private fun stopArrivalTime(index: Int, stops: List<MovieStop>, route: List<RoadLeg>): Double {
        if (index == 0) return introSeconds - 0.4
        var cursor = introSeconds + firstStopDuration(stops.first())
        // Adds every travel segment up to and including the one ending at this stop. The holds and
        // dwells are added only for stops before it, so the sum lands at this stop's arrival.
        for (previous in 0 until index) {
            cursor += segmentTravelDuration(previous + 1, stops, route)
            if (previous < index - 1) {
                cursor += locationNarrationHold(stops[previous + 1]) + dwellSeconds
            }
        }
        return cursor - 1.55
    }

    /**
     * Maps a movie time to the stop whose section contains it, with local time measured from that
     * section's start. The result is null before the intro ends and after the last stop's dwell,
     * which is the outro. For later stops, travelling is true while local is below the travel
     * length. The hold field is filled with 0.0 in both branches.
     */
    private fun phaseAt(time: Double, stops: List<MovieStop>, route: List<RoadLeg>): MoviePhase? {
        if (time < introSeconds || stops.isEmpty()) return null
        var cursor = time - introSeconds
        val firstHold = firstStopDuration(stops.first())
        // The first stop has no travel part, so its travel length is 0 and travelling is false.
        if (cursor < firstHold) return MoviePhase(0, cursor, 0.0, 0.0, false)
        cursor -= firstHold
        // Each later stop owns one section: travel from the previous stop, then narration hold
        // plus dwell.
        for (index in 1 until stops.size) {
            val travel = segmentTravelDuration(index, stops, route)
            val hold = locationNarrationHold(stops[index]) + dwellSeconds
            if (cursor < travel + hold) {
                return MoviePhase(index, cursor, travel, 0.0, cursor < travel)
            }
            cursor -= travel + hold
        }
        return null
    }

    /**
     * Fraction of the leg covered at a local time. Walking eases over the full travel time.
     * Driving holds at 0 through the 3.6 s departure, because the clamp turns a negative input
     * into 0, then eases over the cruise part. Example: travel 15.36 s gives cruise 8.06 s, so
     * local 7.63 s gives ease(0.5) = 0.5.
     */
    private fun routeProgress(local: Double, travel: Double, driving: Boolean): Double =
        if (!driving) cinematicEase(local / travel)
        else {
            // Floored at 2 s so the divisor never reaches zero or below. With driving travel of at
            // least 12.6 s, the cruise is at least 5.3 s anyway.
            val cruise = (travel - carDepartureSeconds - carArrivalSeconds).coerceAtLeast(2.0)
            cinematicEase((local - carDepartureSeconds) / cruise)
        }

    /**
     * Chooses the map camera for a frame: the intro zooms in on the first stop, stops hold a
     * close-up, walking follows the leg at a fixed zoom, driving has departure, cruise and arrival
     * moves, and the outro holds on the last stop.
     */
    private fun cameraAt(time: Double, stops: List<MovieStop>, route: List<RoadLeg>): MovieCamera {
        val intro = closeCamera(stops.first())
        // The intro zooms from 17.65 to 18.88 on the first stop with smoothstep, ending where the
        // first-stop section starts.
        if (time < introSeconds) {
            val p = smooth(time / introSeconds)
            return intro.copy(zoom = 17.65 + p * 1.23, tilt = 55.0)
        }
        // A null phase means the outro: the camera holds on the last stop, facing the last leg's
        // final heading, or north when there are no legs.
        val phase = phaseAt(time, stops, route) ?: run {
            val end = closeCamera(stops.last())
            return end.copy(zoom = 18.88, bearing = route.lastOrNull()?.let { routeBearing(it, 1.0) } ?: 0.0)
        }
        val stop = stops[phase.index]
        val stopCamera = closeCamera(stop)
        // At the first stop the zoom creeps from 18.88 to 19.0 across its whole section.
        if (phase.index == 0) return stopCamera.copy(zoom = 18.88 + smooth(phase.local / firstStopDuration(stop)) * 0.12)
        val leg = route[phase.index - 1]
        if (phase.travelling) {
            // Computed once, then used both for the camera position and for the heading at that
            // position.
            val progress = routeProgress(phase.local, phase.travel, leg.driving)
            val point = leg.pointAt(progress)
            if (leg.driving) {
                // Same length-to-zoom mapping as in travelDuration: length 30000 gives 10, so
                // cruiseZoom is 17.45 - 1 * 0.42 = 17.03. The result stays within 16.35..17.45.
                val distance = (leg.length / 3_000.0).coerceAtLeast(1.0)
                val cruiseZoom = (17.45 - log10(distance) * 0.42).coerceIn(16.35, 17.45)
                val start = routeBearing(leg, 0.0)
                // Starts the turn from the bearing the stop camera being left used: the previous
                // leg's end heading, or the close camera's north at the first stop.
                val previous = if (phase.index > 1) routeBearing(route[phase.index - 2], 1.0) else closeCamera(stops[0]).bearing
                // During the departure scene the camera stays on the stop being left. It pushes in
                // from 18.88 to 19.72 between 0.45 and 1.45 s. Between 2.45 and 3.6 s it pulls out
                // to the cruise zoom, drops the tilt from 55 to 48 and turns toward the leg's
                // opening heading.
                if (phase.local < carDepartureSeconds) {
                    val pushIn = smooth((phase.local - 0.45) / 1.0)
                    val pullOut = smooth((phase.local - 2.45) / (carDepartureSeconds - 2.45))
                    return MovieCamera(
                        stops[phase.index - 1].longitude,
                        stops[phase.index - 1].latitude,
                        mix(mix(18.88, 19.72, pushIn), cruiseZoom, pullOut),
                        mix(55.0, 48.0, pullOut),
                        mixBearing(previous, start, pullOut)
                    )
                }
                // Seconds into the final 3.7 s of the drive; negative while still cruising.
                val arrivalProgress = phase.local - (phase.travel - carArrivalSeconds)
                // During arrival the camera follows the car. Zoom rises to 19.72 in the first
                // second, then settles to the stop zoom 18.88 between 2.75 and 3.7 s, while the
                // tilt returns to 55 so the hand-off to the stop close-up matches.
                if (arrivalProgress >= 0.0) {
                    val arrivalPushIn = smooth(arrivalProgress / 1.0)
                    val arrivalSettle = smooth((arrivalProgress - 2.75) / (carArrivalSeconds - 2.75))
                    return MovieCamera(
                        point.longitude,
                        point.latitude,
                        mix(mix(cruiseZoom, 19.72, arrivalPushIn), 18.88, arrivalSettle),
                        mix(48.0, 55.0, arrivalSettle),
                        routeBearing(leg, progress)
                    )
                }
            }
            // Cruise or walking: follow the leg point, driving at the length-based zoom and tilt
            // 48, walking at 18.42 and tilt 55, facing the local heading.
            val zoom = if (leg.driving) (17.45 - log10((leg.length / 3_000.0).coerceAtLeast(1.0)) * 0.42).coerceIn(16.35, 17.45) else 18.42
            return MovieCamera(point.longitude, point.latitude, zoom, if (leg.driving) 48.0 else 55.0, routeBearing(leg, progress))
        }
        // After arrival the camera holds on the stop, facing the leg's final heading. settle stays
        // 0 through the narration hold and eases the zoom from 18.88 to 19.0 across the dwell that
        // follows.
        val settle = smooth((phase.local - phase.travel - phase.hold - locationNarrationHold(stops[phase.index])) / dwellSeconds)
        return stopCamera.copy(zoom = 18.88 + settle * 0.12, bearing = routeBearing(leg, 1.0))
    }

    /**
     * Road points to project in this frame's snapshot: the current leg while travelling, otherwise
     * none. This keeps projection work limited to the leg on screen.
     */
    private fun activeRoad(time: Double, stops: List<MovieStop>, route: List<RoadLeg>): List<RoutePoint> {
        if (time < introSeconds) return emptyList()
        val phase = phaseAt(time, stops, route) ?: return emptyList()
        return if (phase.index > 0 && phase.travelling) route[phase.index - 1].points else emptyList()
    }

    /**
     * Draws centred, word-wrapped text in a band 48 px in from each side, with y as the top of the
     * text block. It mutates the shared text paint's colour, alpha, size and typeface; any shadow
     * layer already set stays in effect.
     */
    private fun label(
        canvas: Canvas,
        value: String,
        y: Float,
        size: Float,
        color: Int = ink,
        bold: Boolean = false,
        alpha: Int = 255,
    ) {
        textPaint.color = color
        textPaint.alpha = alpha
        textPaint.textSize = size
        textPaint.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        // A new layout is built for every call and every frame; with width - 96 = 624 px, longer
        // captions wrap onto more lines below y.
        val layout = StaticLayout.Builder.obtain(value, 0, value.length, textPaint, width - 96)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setIncludePad(false)
            .build()
        canvas.save()
        canvas.translate(48f, y)
        layout.draw(canvas)
        canvas.restore()
    }

    /**
     * Draws everything over the map for one frame, in layers: ribbon, stop pins, edge fades and
     * vignette, then the travelling figure or car, then one of three text states (intro card,
     * outro card, or caption and counter at a stop), and finally the footer. It recomputes the
     * timeline from spec.stops and route on every call.
     */
    private fun drawOverlay(
        canvas: Canvas,
        spec: MovieSpec,
        points: List<PointF>,
        road: List<PointF>,
        walker: Bitmap,
        walkerFrames: List<Rect>,
        celebration: Bitmap,
        celebrationFrames: List<Rect>,
        brandPin: Bitmap,
        car: Bitmap,
        route: List<RoadLeg>,
        time: Double,
    ) {
        // Same value as the end of the last stop's dwell, the point at which phaseAt starts
        // returning null.
        val outroStart = movieDuration(spec.stops, route) - outroSeconds
        val phase = phaseAt(time, spec.stops, route)
        // -1 during the intro, the last stop during the outro, otherwise the phase's stop.
        val visibleIndex = phase?.index ?: if (time >= outroStart) spec.stops.lastIndex else -1
        val travellingForPose = phase?.travelling == true
        val travelElapsed = if (travellingForPose && phase != null) phase.local else 0.0
        val travellingLeg = if (travellingForPose && visibleIndex > 0) route[visibleIndex - 1] else null
        // Fades the ribbon and motion lines in and out. Driving: it ramps from 3.25 s to 4.4 s
        // into the segment, i.e. just after the departure scene, and fades over the 1.05 s
        // starting 1.15 s before arrival. Walking: it ramps over the first 1.5 s and stays at 1.
        val departureStrength = travellingLeg?.let { leg ->
            if (leg.driving) {
                smooth((travelElapsed - carDepartureSeconds + 0.35) / 1.15) *
                    (1.0 - smooth((travelElapsed - ((phase?.travel ?: 0.0) - 1.15)) / 1.05))
            } else {
                smooth(travelElapsed / 1.5)
            }
        }?.toFloat() ?: 0f
        // The ribbon is drawn first, so pins and figures sit on top of it.
        if (travellingForPose) drawRoadRibbon(canvas, road, departureStrength)
        // Stop pixels are shifted 88 px down before drawing, and the same shifted points anchor
        // the figures and the car scene.
        val screenPoints = points.map { PointF(it.x, it.y + 88f) }
        // Pins are drawn in stop order, each from its own arrival time onward, so already visited
        // stops keep their pins.
        screenPoints.forEachIndexed { index, point ->
            val stopTime = stopArrivalTime(index, spec.stops, route)
            // Skips stops not yet reached and points that are non-finite or more than 120 px
            // outside the frame.
            if (time < stopTime || !point.x.isFinite() || !point.y.isFinite() || point.x < -120 || point.x > width + 120 || point.y < -120 || point.y > height + 120) {
                return@forEachIndexed
            }
            // The pin grows in over 0.4 s from its arrival time. Size 0 at that moment also makes
            // drawLogoPin skip the logo.
            val pulse = smooth((time - stopTime) / 0.4)
            // Only the pin of the stop being left fades, between 0.35 s and 2.0 s into the next
            // travel segment.
            val fadeForDeparture = (if (travellingForPose && visibleIndex > 0 && index == visibleIndex - 1) 1.0 - smooth((travelElapsed - 0.35) / 1.65) else 1.0).toFloat()
            // Ripple phase repeating every 1.7 s, driving the growing, fading rings.
            val ripple = ((time - stopTime) % 1.7 / 1.7).toFloat()
            val brandScale = pulse.toFloat()
            paint.style = Paint.Style.FILL
            paint.shader = RadialGradient(point.x, point.y, 125f * pulse.toFloat(), 0x55176FF2, Color.TRANSPARENT, Shader.TileMode.CLAMP)
            paint.alpha = (255 * fadeForDeparture).toInt()
            canvas.drawCircle(point.x, point.y, 115f * pulse.toFloat(), paint)
            paint.shader = null
            paint.color = brandBlue
            paint.alpha = (45 * (1 - ripple) * fadeForDeparture).toInt()
            canvas.drawCircle(point.x, point.y, (40 + 65 * ripple) * brandScale, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 3f
            paint.alpha = (145 * (1 - ripple) * fadeForDeparture).toInt()
            canvas.drawCircle(point.x, point.y, (43 + 72 * ripple) * brandScale, paint)
            paint.color = 0xFF24C9FF.toInt()
            paint.alpha = (105 * (1 - ripple) * fadeForDeparture).toInt()
            canvas.drawCircle(point.x, point.y, (62 + 82 * ripple) * brandScale, paint)
            // The logo turns once, eased, in the 1.65 s after the pin appears, then stays at 360
            // degrees, which looks the same as 0.
            val logoRotation = (cinematicEase(((time - stopTime) / 1.65).coerceIn(0.0, 1.0)) * 360.0).toFloat()
            drawLogoPin(canvas, brandPin, point.x, point.y, 76f * brandScale, (255 * brandScale * fadeForDeparture).toInt(), logoRotation)
            // The burst plays only for the stop that owns the current phase, in its first 1.65 s
            // after the pin appears.
            if (index == visibleIndex && time - stopTime in 0.0..1.65) {
                drawArrivalBurst(canvas, point, time - stopTime)
            }
        }
        paint.alpha = 255

        // A white fade over the top 260 px and the bottom 265 px keeps the text readable over the
        // map.
        paint.shader = LinearGradient(0f, 0f, 0f, 260f, intArrayOf(0xF7FAFCFA.toInt(), 0xC8FAFCFA.toInt(), Color.TRANSPARENT), floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, width.toFloat(), 260f, paint)
        paint.shader = LinearGradient(0f, height - 265f, 0f, height.toFloat(), Color.TRANSPARENT, 0xF7FAFCFA.toInt(), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, height - 265f, width.toFloat(), height.toFloat(), paint)
        paint.shader = null
        // The vignette covers the whole map part, from the end of the intro until the outro card
        // starts fading in 1.4 s into the outro.
        if (time >= introSeconds && time < outroStart + 1.4) {
            val vignette = RadialGradient(
                width / 2f, height * 0.54f, 690f,
                intArrayOf(0x00000000, 0x0B001B27, 0x30001420),
                floatArrayOf(0f, 0.68f, 1f),
                Shader.TileMode.CLAMP
            )
            paint.shader = vignette
            paint.alpha = 255
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
            paint.shader = null
            paint.alpha = 255
        }

        // Travelling: the motion effect runs only while departureStrength is positive, then either
        // the car scene or the walker is drawn.
        if (travellingForPose && phase != null) {
            val visibleLeg = visibleIndex - 1
            val currentLeg = route[visibleLeg]
            val turn = turnStrength(time, spec.stops, route)
            if (departureStrength > 0f) {
                drawMotionEffect(canvas, turn, time, departureStrength)
            }
            if (currentLeg.driving) {
                // Both ends fall back to a point below centre when the stop is off-snapshot or not
                // finite.
                val unloadPoint = screenPoints.getOrNull(visibleLeg)?.takeIf { it.x.isFinite() && it.y.isFinite() } ?: PointF(width / 2f, height * 0.57f)
                val arrivalPoint = screenPoints.getOrNull(visibleIndex)?.takeIf { it.x.isFinite() && it.y.isFinite() } ?: PointF(width / 2f, height * 0.57f)
                // For the first 0.52 s of a drive, the celebration figure from the dwell is still
                // drawn at the stop being left. It is fed dwell time plus elapsed time, so it
                // stays at the end of its orbit, and it fades out between 0.36 and 0.52 s as the
                // walker takes over.
                if (travelElapsed < 0.52) {
                    val celebrationVisibility = (1.0 - smooth((travelElapsed - 0.36) / 0.16)).toFloat()
                    drawCelebration(canvas, celebration, celebrationFrames, dwellSeconds + travelElapsed, unloadPoint.x, unloadPoint.y, celebrationVisibility)
                }
                // The car sits at a fixed screen position while the camera follows the road; the
                // two stop points only anchor the walker's walk to and from it.
                drawCarTransition(canvas, car, walker, walkerFrames, travelElapsed, phase.travel, width / 2f, height * 0.54f, unloadPoint, arrivalPoint, turn)
            } else {
                // For the first 2.35 s the walk cycle runs at 0.12 to 1.0 times speed, following
                // departureStrength. That value is 1 by 2.35 s, so switching to plain elapsed
                // time causes no jump.
                val walkTime = if (travelElapsed < 2.35) {
                    travelElapsed * (departureStrength * 0.88 + 0.12)
                } else {
                    travelElapsed
                }
                // The walker stays at screen centre while the camera moves, so only the walk cycle
                // shows motion.
                drawTraveller(canvas, walker, walkerFrames, walkTime, width / 2f, height * 0.54f)
            }
        }

        // Intro: a white veil covers the map for 2.5 s, then fades over 2.1 s while the walker
        // fades in under it. The title text is drawn on top of the veil.
        if (time < introSeconds) {
            val emergence = smooth(time / 1.15)
            // Veil example: at 3.55 s it is 1 - smooth(0.5) = 0.5, so the walker alpha is 127.
            val whiteVeilAlpha = if (time < 2.5) 1.0 else 1.0 - smooth((time - 2.5) / 2.1)
            if (time >= 2.5) drawTraveller(canvas, walker, walkerFrames, time - 2.5, width / 2f, height * 0.57f, ((1.0 - whiteVeilAlpha) * 255).toInt())
            paint.style = Paint.Style.FILL
            paint.shader = null
            paint.color = Color.WHITE
            paint.alpha = (252 * whiteVeilAlpha).toInt()
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
            drawWebsiteBackdrop(canvas, time, whiteVeilAlpha.toFloat(), closing = false)
            drawBrandMark(canvas, brandPin, width / 2f, 266f, emergence.toFloat(), time)
            // The title text fades in over 1.15 s and out in the last 0.45 s of the intro.
            // Example: at 5.3 s the factor is 0.2 / 0.45 ≈ 0.44, so alpha ≈ 113.
            val alpha = (emergence * minOf(1.0, (introSeconds - time) / 0.45) * 255).toInt()
            label(canvas, "TÜRKİYE'NİN GİZLİ SES KATMANI", 118f, 25f, brandMutedBlue, true, alpha)
            drawWebsiteWordmark(canvas, 430f, alpha)
            label(canvas, "BİR NOKTAYA SESİNİ BIRAK.", 900f, 35f, ink, true, alpha)
            label(canvas, "BİR HİKÂYEYE DOKUN.", 950f, 35f, brandBlue, true, alpha)
            label(canvas, "${spec.nickname} · ${spec.stops.size} SES İZİ", 1080f, 34f, brandBlue, true, alpha)
        } else if (time >= outroStart + 1.4) {
            // Outro card: it starts 1.4 s into the outro and fades up over 1.35 s. A white fill of
            // up to 250 alpha hides the map behind the card.
            val p = smooth((time - outroStart - 1.4) / 1.35)
            paint.style = Paint.Style.FILL
            paint.shader = null
            paint.color = Color.WHITE
            paint.alpha = (250 * p).toInt()
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
            drawWebsiteBackdrop(canvas, time, p.toFloat(), closing = true)
            drawBrandMark(canvas, brandPin, width / 2f, 345f, p.toFloat(), time - outroStart - 1.4)
            val alpha = (p * 255).toInt()
            label(canvas, "SES İZLERİMİ TAKİP ET", 490f, 51f, ink, true, alpha)
            label(canvas, spec.nickname, 585f, 48f, brandBlue, true, alpha)
            label(canvas, "Hikâyenin devamını", 745f, 38f, 0xFF5E7188.toInt(), false, alpha)
            label(canvas, "gerçek konumlarda dinle.", 800f, 47f, ink, true, alpha)
            drawWebsiteDomain(canvas, 1010f, 49f, alpha)
        } else {
            label(canvas, "SES İZLERİM", 76f, 56f, brandBlue, true)
            label(canvas, spec.nickname, 150f, 42f)
            // At a stop and not travelling: figure, location reveal, caption and counter.
            if (phase != null && visibleIndex >= 0 && !travellingForPose) {
                // afterTravel is the time since arrival; disembarkationProgress is the same value
                // minus the zero hold. For the first stop both count from the section start.
                val afterTravel = if (visibleIndex == 0) 0.0 else (phase.local - phase.travel).coerceAtLeast(0.0)
                // For later stops, celebration time after the narration hold; for the first stop,
                // time from the start of its section.
                val disembarkationProgress = if (visibleIndex == 0) phase.local else (phase.local - phase.travel - phase.hold).coerceAtLeast(0.0)
                val arrivalHold = if (visibleIndex == 0) 0.0 else locationNarrationHold(spec.stops[visibleIndex])
                // Age of the orbiting celebration: for the first stop it counts from the end of
                // the 2.6 s walk-in; for later stops, from the end of the narration hold. Clamped
                // so it never goes below 0.
                val revealAge = (
                    if (visibleIndex == 0) phase.local - firstApproachSeconds
                    else disembarkationProgress - arrivalHold
                ).coerceAtLeast(0.0)
                if (revealAge >= 0.0) {
                    val stopScreen = screenPoints.getOrNull(visibleIndex)?.takeIf { it.x.isFinite() && it.y.isFinite() } ?: PointF(width / 2f, height * 0.57f)
                    // The first stop opens with the walker easing from below centre onto the start
                    // of the orbit over 2.6 s, so the celebration begins where the walk ends.
                    if (visibleIndex == 0 && phase.local < firstApproachSeconds) {
                        val walkingIntoCircle = cinematicEase(phase.local / firstApproachSeconds)
                        val arrivalPose = celebrationFigureCenter(0.0, stopScreen.x, stopScreen.y)
                        val walkStart = PointF(width / 2f, height * 0.57f)
                        drawTraveller(
                            canvas,
                            walker,
                            walkerFrames,
                            phase.local,
                            mix(walkStart.x.toDouble(), arrivalPose.x.toDouble(), walkingIntoCircle).toFloat(),
                            mix(walkStart.y.toDouble(), arrivalPose.y.toDouble(), walkingIntoCircle).toFloat(),
                        )
                    } else if (
                        visibleIndex > 0 &&
                        (afterTravel < phase.hold || disembarkationProgress < arrivalHold)
                    ) {
                        // During a later stop's narration the figure stands still above the pin,
                        // with no orbit, and the frame cycle runs on arrival time.
                        drawCelebration(canvas, celebration, celebrationFrames, afterTravel + disembarkationProgress, stopScreen.x, stopScreen.y, orbit = false)
                    } else {
                        // After the narration, or at the first stop after the walk-in, the figure
                        // orbits the pin once over 3.55 s, then stays at the top.
                        drawCelebration(canvas, celebration, celebrationFrames, revealAge, stopScreen.x, stopScreen.y)
                    }
                }
                // The location card uses the time since arrival for later stops, so it shows
                // during narration; for the first stop it starts after the walk-in. It is visible
                // for 3.85 s.
                val revealProgress = if (visibleIndex == 0) revealAge else disembarkationProgress
                if ((visibleIndex > 0 || phase.local >= firstApproachSeconds) && revealProgress in 0.0..3.85) {
                    val district = spec.stops[visibleIndex].district
                    // Counts earlier stops in the same district, ignoring case. Example: the third
                    // stop in one district gets 3.
                    val districtOccurrence = spec.stops.take(visibleIndex).count { it.district.equals(district, true) } + 1
                    drawLocationReveal(canvas, district, districtOccurrence, revealProgress)
                }
                // The white shadow is set only around the caption and counter, then cleared so no
                // other label inherits it.
                textPaint.setShadowLayer(9f, 0f, 2f, Color.WHITE)
                label(canvas, spec.stops[visibleIndex].caption, 895f, 38f, ink, true)
                label(canvas, "${visibleIndex + 1} / ${spec.stops.size} ses izi", 982f, 27f, brandMutedBlue, true)
                textPaint.clearShadowLayer()
            }
        }
        // The footer wordmark shows everywhere except under the outro card, which draws its own
        // larger one.
        if (time < outroStart + 1.4) drawWebsiteDomain(canvas, 1040f, 27f, 255)
        // Attribution line drawn on every frame, 27 px above the bottom edge, because the
        // snapshot's own attribution is turned off.
        label(canvas, "© OpenStreetMap", height - 27f, 13f, 0xFF7890A0.toInt())
    }

    /**
     * Location card for a stop. It scales in over 0.38 s, holds, and fades out between 3.05 and
     * 3.77 s of age. Nothing is drawn when the district is blank or equals, ignoring case, the
     * fixed text checked here.
     */
    private fun drawLocationReveal(canvas: Canvas, district: String, occurrence: Int, age: Double) {
        // The comparison ignores case, so any casing of that text also hides the card.
        if (district.isBlank() || district.equals("İlçe bilgisi yok", ignoreCase = true)) return
        val entrance = smooth(age / 0.38)
        val departure = smooth((age - 3.05) / 0.72)
        // The lower of fade-in and fade-out, clamped. Example: at age 0.19 s, entrance =
        // smooth(0.5) = 0.5 and departure = 0, so visibility is 0.5.
        val visibility = minOf(entrance, 1.0 - departure).coerceIn(0.0, 1.0).toFloat()
        if (visibility <= 0f) return

        // Grows from 88% to 100% around the card's centre as it becomes visible, and shrinks back
        // as it fades.
        val scale = 0.88f + 0.12f * visibility
        val left = 108f
        val right = width - 108f
        val top = 221f
        val bottom = 339f
        canvas.save()
        // The scale is pushed on the canvas, so both labels inside scale with the card until the
        // restore.
        canvas.scale(scale, scale, width / 2f, 285f)

        paint.shader = null
        paint.style = Paint.Style.FILL
        paint.color = 0x33126EF0
        paint.alpha = (150 * visibility).toInt()
        canvas.drawRoundRect(left, top, right, bottom, 36f, 36f, paint)
        paint.color = Color.WHITE
        paint.alpha = (245 * visibility).toInt()
        canvas.drawRoundRect(left + 10f, top + 9f, right - 10f, bottom - 9f, 31f, 31f, paint)
        val districtText = district.uppercase(Locale("tr", "TR"))
        // The first visit leads with "BURASI"; repeat visits lead with the district name.
        val label = if (occurrence == 1) "BURASI" else districtText
        // The first visit shows the district name itself; the second to fourth show fixed phrases,
        // and any later visit the last fixed phrase.
        val headline = when (occurrence) {
            1 -> districtText
            2 -> "BAŞKA BİR SES İZİ"
            3 -> "YENİ BİR DURAK"
            4 -> "BİR İZ DAHA"
            else -> "BAŞKA BİR NOKTA"
        }
        val mutedAlpha = (visibility * 255).toInt()
        label(canvas, label, 245f, 25f, 0xFF526B83.toInt(), true, mutedAlpha)

        // Headlines longer than 16 characters drop to 30 px so they fit on one line more often.
        val districtSize = if (headline.length > 16) 30f else 38f
        label(canvas, headline, 283f, districtSize, brandBlue, true, mutedAlpha)
        canvas.restore()
    }

    /**
     * Where the celebration figure stands. Without orbit it is 132 px above the stop. With orbit
     * it moves once around an ellipse 132 px wide by 54 px tall, centred there, eased over 3.55 s.
     * It starts and ends at the top of the ellipse, i.e. stopY - 186, and stays there after 3.55
     * s.
     */
    private fun celebrationFigureCenter(
        age: Double,
        stopX: Float,
        stopY: Float,
        orbit: Boolean = true,
    ): PointF {
        if (!orbit) return PointF(stopX, stopY - 132f)
        // Clamped so that ages past 3.55 s hold the final position rather than starting a new lap.
        val progress = (age / 3.55).coerceIn(0.0, 1.0)
        // Starts at -π/2, the top of the ellipse, and ends at 3π/2, the same point after one turn.
        val angle = cinematicEase(progress) * Math.PI * 2.0 - Math.PI / 2.0
        return PointF(
            stopX + (cos(angle) * 132.0).toFloat(),
            stopY + (sin(angle) * 54.0).toFloat() - 132f,
        )
    }

    /**
     * Draws the celebrating figure at its orbit position over a shadow near the pin, plus three
     * teal rings expanding from the stop. It fades in over 0.28 s, scaled by the alpha argument.
     */
    private fun drawCelebration(
        canvas: Canvas,
        sheet: Bitmap,
        frames: List<Rect>,
        age: Double,
        stopX: Float,
        stopY: Float,
        alpha: Float = 1f,
        orbit: Boolean = true,
    ) {
        // Multiplying by the clamped alpha lets callers fade the figure out, e.g. on departure,
        // without changing its pose.
        val reveal = smooth(age / 0.28).coerceIn(0.0, 1.0).toFloat() * alpha.coerceIn(0f, 1f)
        if (reveal <= 0f) return
        // The cell advances at 4.7 frames per second and cycles through all eight cells. Example:
        // age 1.0 gives cell 4.
        val index = floor(age * 4.7).toInt().coerceAtLeast(0) % frames.size
        val frame = frames[index]
        val center = celebrationFigureCenter(age, stopX, stopY, orbit)
        val x = center.x
        val y = center.y + 132f
        // The figure is 292 px tall; its width follows the cell's aspect ratio, clamped to
        // 130..220 px.
        val w = (frame.width() * 292f / frame.height()).coerceIn(130f, 220f)
        val h = 292f
        paint.shader = RadialGradient(x, y, 96f, 0x52000F18, Color.TRANSPARENT, Shader.TileMode.CLAMP)
        paint.alpha = (155 * reveal).toInt()
        canvas.drawOval(RectF(x - 78f, y - 19f, x + 78f, y + 17f), paint)
        paint.shader = null
        paint.style = Paint.Style.FILL
        paint.alpha = (255 * reveal).toInt()
        paint.isFilterBitmap = true
        canvas.drawBitmap(sheet, frame, RectF(x - w / 2, y - 132f - h / 2, x + w / 2, y - 132f + h / 2), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3f
        paint.color = teal
        // Three rings offset by 0.24 of a cycle, each repeating about every 1.11 s, growing from
        // 82 to 197 px and fading as they grow.
        for (ring in 0 until 3) {
            val phase = ((age * 0.9 + ring * 0.24) % 1.0).toFloat()
            paint.alpha = (78 * (1f - phase) * reveal).toInt()
            canvas.drawCircle(stopX, stopY, 82f + phase * 115f, paint)
        }
        paint.style = Paint.Style.FILL
        paint.alpha = 255
    }

    private fun drawWaitingFigure(
        canvas: Canvas,
        sheet: Bitmap,
        frames: List<Rect>,
        x: Float,
        y: Float,
        alpha: Float,
    ) {
        if (alpha <= 0f) return
        val frame = frames.first()
        val w = (frame.width() * 292f / frame.height()).coerceIn(130f, 220f)
        val h = 292f
        paint.shader = RadialGradient(x, y + 132f, 96f, 0x52000F18, Color.TRANSPARENT, Shader.TileMode.CLAMP)
        paint.alpha = (155 * alpha).toInt()
        canvas.drawOval(RectF(x - 78f, y + 113f, x + 78f, y + 149f), paint)
        paint.shader = null
        paint.style = Paint.Style.FILL
        paint.isFilterBitmap = true
        paint.alpha = (255 * alpha).toInt()
        canvas.drawBitmap(sheet, frame, RectF(x - w / 2, y - h / 2, x + w / 2, y + h / 2), paint)
        paint.alpha = 255
    }

    /**
     * Brand badge for the intro and outro cards: three pulsing blue rings, a light-blue ring and
     * the logo pin, all scaled by scale. The pin makes one eased turn in the first 1.8 s of time.
     */
    private fun drawBrandMark(canvas: Canvas, brandPin: Bitmap, x: Float, y: Float, scale: Float, time: Double) {
        // Pulse between 0 and 1 with a period of about 2 s, which adds up to 8 px to each ring
        // radius.
        val pulse = (0.5 + 0.5 * sin(time * 3.1)).toFloat()
        val rotation = (cinematicEase((time / 1.8).coerceIn(0.0, 1.0)) * 360.0).toFloat()
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.color = brandBlue
        paint.strokeWidth = 4f
        // Ring alphas 150, 115 and 80 at full scale, radii 68, 106 and 144 plus the pulse.
        repeat(3) { ring ->
            paint.alpha = ((150 - ring * 35) * scale).toInt()
            canvas.drawCircle(x, y, (68 + ring * 38 + pulse * 8) * scale, paint)
        }
        paint.color = 0xFF24C9FF.toInt()
        paint.alpha = (105 * scale).toInt()
        canvas.drawCircle(x, y, (105 + pulse * 9) * scale, paint)
        drawLogoPin(canvas, brandPin, x, y, 142f * scale, (255 * scale).toInt(), rotation)
    }

    /**
     * Draws the logo bitmap clipped to a teardrop pin shape, rotated about its centre. The pin is
     * 0.88 × its height wide, rounded at the top and tapering to a point at the bottom centre. It
     * draws nothing for a non-positive height or alpha.
     */
    private fun drawLogoPin(
        canvas: Canvas,
        bitmap: Bitmap,
        centerX: Float,
        centerY: Float,
        targetHeight: Float,
        pinAlpha: Int,
        orientationDegrees: Float,
    ) {
        if (targetHeight <= 0f || pinAlpha <= 0) return
        val pinWidth = targetHeight * 0.88f
        val top = centerY - targetHeight * 0.5f
        val left = centerX - pinWidth * 0.5f
        // The four cubic curves trace the outline from the top centre down the left side to the
        // tip, then back up the right side.
        val pin = Path().apply {
            moveTo(centerX, top)
            cubicTo(left + pinWidth * 0.18f, top, left, top + targetHeight * 0.19f, left + pinWidth * 0.06f, top + targetHeight * 0.43f)
            cubicTo(left + pinWidth * 0.12f, top + targetHeight * 0.66f, centerX - pinWidth * 0.17f, top + targetHeight * 0.82f, centerX, top + targetHeight)
            cubicTo(centerX + pinWidth * 0.17f, top + targetHeight * 0.82f, left + pinWidth * 0.88f, top + targetHeight * 0.66f, left + pinWidth * 0.94f, top + targetHeight * 0.43f)
            cubicTo(left + pinWidth, top + targetHeight * 0.19f, left + pinWidth * 0.82f, top, centerX, top)
            close()
        }
        // Crops the bitmap to its inner 72% horizontally and the band from 8% to 91% vertically
        // before fitting it into the pin box.
        val source = Rect(
            (bitmap.width * 0.14f).toInt(),
            (bitmap.height * 0.08f).toInt(),
            (bitmap.width * 0.86f).toInt(),
            (bitmap.height * 0.91f).toInt(),
        )
        canvas.save()
        // The rotation is applied before the clip, so the shape and the image turn together around
        // the pin centre.
        canvas.rotate(orientationDegrees, centerX, centerY)
        canvas.clipPath(pin)
        paint.shader = null
        paint.style = Paint.Style.FILL
        paint.alpha = pinAlpha.coerceIn(0, 255)
        paint.isFilterBitmap = true
        canvas.drawBitmap(bitmap, source, RectF(left, top, left + pinWidth, top + targetHeight), paint)
        canvas.restore()
        paint.alpha = 255
    }

    /**
     * Route line for the travelled leg: a 17 px translucent white underlay with a 5 px dashed teal
     * line on top. Points far outside the frame are dropped and the rest are joined in order.
     */
    private fun drawRoadRibbon(canvas: Canvas, points: List<PointF>, alpha: Float) {
        if (alpha <= 0f) return
        // Keeps finite points within 180 px of the frame; dropped points leave straight joins
        // between the remaining ones.
        val visible = points.filter { point ->
            point.x.isFinite() && point.y.isFinite() && point.x in -180f..(width + 180f) && point.y in -180f..(height + 180f)
        }
        // A single point cannot form a line, so nothing is drawn.
        if (visible.size < 2) return
        val path = Path().apply {
            moveTo(visible.first().x, visible.first().y)
            visible.drop(1).forEach { lineTo(it.x, it.y) }
        }
        paint.shader = null
        paint.style = Paint.Style.STROKE
        // The round join and cap stay set on the shared paint after this returns.
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
        paint.color = Color.WHITE
        paint.alpha = (155 * alpha).toInt()
        paint.strokeWidth = 17f
        paint.pathEffect = null
        canvas.drawPath(path, paint)
        paint.color = teal
        paint.alpha = (185 * alpha).toInt()
        paint.strokeWidth = 5f
        // Dashes of 22 px with 13 px gaps, always starting at the first point, so the pattern does
        // not move along the road.
        paint.pathEffect = DashPathEffect(floatArrayOf(22f, 13f), 0f)
        canvas.drawPath(path, paint)
        paint.pathEffect = null
        paint.alpha = 255
        paint.style = Paint.Style.FILL
    }

    /**
     * Arrival effect around a pin for 1.65 s: three rings expanding outward, each starting 0.13 of
     * the way later, the middle one white and thicker, plus twelve teal sparks moving outward and
     * fading.
     */
    private fun drawArrivalBurst(canvas: Canvas, center: PointF, age: Double) {
        val progress = smooth(age / 1.65).toFloat()
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        for (ring in 0..2) {
            // Rescales progress per ring so each one still reaches full size at the end. Ring 2
            // starts at progress 0.26 and covers the rest in 0.74.
            val delayed = ((progress - ring * 0.13f) / (1f - ring * 0.13f)).coerceIn(0f, 1f)
            paint.color = if (ring == 1) Color.WHITE else teal
            paint.alpha = (205 * (1f - delayed)).toInt()
            paint.strokeWidth = if (ring == 1) 7f else 4f
            canvas.drawCircle(center.x, center.y, 42f + delayed * (125f + ring * 28f), paint)
        }

        paint.style = Paint.Style.FILL
        paint.color = teal
        // Twelve sparks 30 degrees apart, rotating together by 0.35 rad over the burst.
        for (spark in 0 until 12) {
            val angle = spark * Math.PI.toFloat() / 6f + progress * 0.35f
            // The radius runs from 72 px at progress 0 to 132 px at progress 1.
            val distance = 54f + progress * 78f + (1f - progress) * 18f
            paint.alpha = (190 * (1f - progress)).toInt()
            canvas.drawCircle(
                center.x + cos(angle) * distance,
                center.y + sin(angle) * distance,
                3.5f,
                paint,
            )
        }
        paint.alpha = 255
    }

    /**
     * Signed turn amount in -1..1 at the traveller's current position, from the heading change
     * across ±0.025 of the leg. It is 0 outside travel or when there is no phase.
     */
    private fun turnStrength(time: Double, stops: List<MovieStop>, route: List<RoadLeg>): Float {
        val phase = phaseAt(time, stops, route) ?: return 0f
        if (phase.index !in 1 until stops.size || !phase.travelling) return 0f
        val leg = route[phase.index - 1]
        val progress = routeProgress(phase.local, phase.travel, leg.driving)
        val before = routeBearing(leg, (progress - 0.025).coerceAtLeast(0.0))
        val after = routeBearing(leg, (progress + 0.025).coerceAtMost(1.0))
        // The difference is wrapped to -180..180 and capped at ±30 degrees. Example: a 15 degree
        // right turn gives 0.5, and anything over 30 gives ±1.
        val change = ((after - before + 540.0) % 360.0 - 180.0).coerceIn(-30.0, 30.0)
        return (change / 30.0).toFloat()
    }

    /**
     * Speed lines along both side edges, brighter and thicker on turns and faded by
     * departureStrength. On turns a teal wash comes in from the edge the turn leads toward.
     */
    private fun drawMotionEffect(canvas: Canvas, turn: Float, time: Double, departureStrength: Float) {
        // Base intensity 0.25 when going straight, rising to 1.0 on a full-strength turn, then
        // multiplied by the fade.
        val intensity = (0.25f + abs(turn) * 0.75f) * departureStrength
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        listOf(-1f, 1f).forEach { side ->
            repeat(8) { lane ->
                val speed = 160.0 * time
                // Lines move down at 160 px per second and wrap every 360 px; lanes are offset by
                // 83 px.
                val y = ((speed + lane * 83.0) % 360).toFloat()
                // Eight lanes per side, starting 18 px from the edge and stepping 9 px inward.
                val x = if (side < 0) 18f + lane * 9f else width - 18f - lane * 9f
                // Lines lean by up to 48 px, outward or inward depending on the side, and more on
                // turns.
                val bend = (turn * 30f + 18f) * side
                paint.color = if (lane % 2 == 0) Color.WHITE else teal
                paint.alpha = ((22 + 42 * intensity) * departureStrength).toInt()
                paint.strokeWidth = 2f + intensity * 2f
                canvas.drawLine(x, y - 75f, x + bend, y + 80f, paint)
                canvas.drawLine(x, y + 645f, x + bend, y + 800f, paint)
            }
        }
        // The wash only appears for turns above 0.08 and once the fade is above 0.05.
        if (abs(turn) > 0.08f && departureStrength > 0.05f) {
            val edge = if (turn > 0) width.toFloat() else 0f
            paint.shader = LinearGradient(edge, 0f, width - edge, 0f, 0x3300AB9B, Color.TRANSPARENT, Shader.TileMode.CLAMP)
            paint.alpha = (255 * departureStrength).toInt()
            paint.style = Paint.Style.FILL
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
            paint.shader = null
        }
        paint.alpha = 255
    }

    /**
     * Backdrop for the intro and outro cards: a soft glow, four breathing rings, a 48 px grid,
     * three fixed dots and film grain, all scaled by alpha. The opening glow sits upper right; the
     * closing glow is centred.
     */
    private fun drawWebsiteBackdrop(canvas: Canvas, time: Double, alpha: Float, closing: Boolean) {
        val centerX = if (closing) width * 0.50f else width * 0.73f
        val centerY = if (closing) height * 0.36f else height * 0.31f
        paint.style = Paint.Style.FILL
        paint.shader = RadialGradient(
            centerX,
            centerY,
            410f,
            intArrayOf(0x554ACBFF, 0x222E8DFF, 0x00000000),
            floatArrayOf(0f, 0.48f, 1f),
            Shader.TileMode.CLAMP,
        )
        paint.alpha = (210 * alpha).toInt()
        canvas.drawCircle(centerX, centerY, 410f, paint)
        paint.shader = null

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        paint.color = 0xFF7EB6DF.toInt()
        repeat(4) { ring ->
            paint.alpha = ((74 - ring * 9) * alpha).toInt()
            canvas.drawCircle(centerX, centerY, 105f + ring * 72f + (sin(time * 1.7) * 5).toFloat(), paint)
        }

        paint.strokeWidth = 1f
        paint.color = 0xFF8DB3D3.toInt()
        paint.alpha = (34 * alpha).toInt()
        // Grid lines every 48 px across the full frame, drawn at very low alpha.
        for (x in 0..width step 48) canvas.drawLine(x.toFloat(), 0f, x.toFloat(), height.toFloat(), paint)
        for (y in 0..height step 48) canvas.drawLine(0f, y.toFloat(), width.toFloat(), y.toFloat(), paint)

        paint.style = Paint.Style.FILL
        listOf(
            PointF(128f, 332f),
            PointF(width - 126f, 610f),
            PointF(104f, 912f),
        ).forEachIndexed { index, point ->
            paint.color = if (index == 1) 0xFF4D65E8.toInt() else 0xFF126EF0.toInt()
            paint.alpha = (105 * alpha).toInt()
            canvas.drawCircle(point.x, point.y, 24f, paint)
            paint.alpha = (30 * alpha).toInt()
            canvas.drawCircle(point.x, point.y, 52f, paint)
        }
        // The grain is drawn last so it sits on top of the backdrop's other layers.
        drawFilmTexture(canvas, time, alpha)
    }

    /**
     * Big two-tone title line on the intro card, at 78 px.
     */
    private fun drawWebsiteWordmark(canvas: Canvas, y: Float, alpha: Int) {
        drawTwoToneWordmark(canvas, "SESİNİ", " BIRAK", y, 78f, alpha)
    }

    /**
     * Two-tone footer and outro line; the size is set by the caller.
     */
    private fun drawWebsiteDomain(canvas: Canvas, y: Float, size: Float, alpha: Int) {
        drawTwoToneWordmark(canvas, "SESİNİ", "BIRAK.COM", y, size, alpha)
    }

    /**
     * Draws two strings side by side, centred together on the frame width, the first dark and the
     * second in brand blue. Typeface, size and alignment stay set on the shared paint after this
     * returns.
     */
    private fun drawTwoToneWordmark(
        canvas: Canvas,
        first: String,
        second: String,
        y: Float,
        size: Float,
        alpha: Int,
    ) {
        paint.shader = null
        paint.style = Paint.Style.FILL
        paint.typeface = Typeface.create("sans-serif", Typeface.BOLD)
        paint.textSize = size
        paint.textAlign = Paint.Align.LEFT
        paint.alpha = alpha.coerceIn(0, 255)
        val firstWidth = paint.measureText(first)
        val secondWidth = paint.measureText(second)
        // Centres the two widths combined, so the split between the colours falls wherever the
        // first string ends.
        val left = (width - firstWidth - secondWidth) / 2f
        paint.color = 0xFF061A3A.toInt()
        canvas.drawText(first, left, y, paint)
        paint.color = brandBlue
        canvas.drawText(second, left + firstWidth, y, paint)
        paint.alpha = 255
    }

    /**
     * Film-grain dots whose positions come from the frame number, so each frame gets a new pattern
     * and re-rendering gives the same result. Thin dark bars are drawn along the top and bottom
     * edges.
     */
    private fun drawFilmTexture(canvas: Canvas, time: Double, alpha: Float) {
        paint.shader = null
        paint.style = Paint.Style.FILL
        // Integer frame number used as the seed for all 34 dot positions.
        val seed = floor(time * fps).toInt()
        // Every 7th dot is larger, every 3rd is teal, and every 5th is brighter; all are faint.
        repeat(34) { dot ->
            val x = ((seed * 73 + dot * 191) % width).toFloat()
            val y = ((seed * 47 + dot * 313) % height).toFloat()
            val radius = if (dot % 7 == 0) 2.2f else 1.1f
            paint.color = if (dot % 3 == 0) teal else Color.WHITE
            paint.alpha = ((if (dot % 5 == 0) 25 else 11) * alpha).toInt()
            canvas.drawCircle(x, y, radius, paint)
        }

        // 8 px dark strips at the top and bottom, at up to 34 alpha.
        paint.color = 0xFF061A3A.toInt()
        paint.alpha = (34 * alpha).toInt()
        canvas.drawRect(0f, 0f, width.toFloat(), 8f, paint)
        canvas.drawRect(0f, height - 8f, width.toFloat(), height.toFloat(), paint)
        paint.alpha = 255
    }

    /**
     * Splits a sheet into a 4 by 2 grid in row-major order, and trims each cell to the box of
     * pixels with alpha above 30. Scanning every second pixel keeps the cost low on large sheets.
     */
    private fun walkerFrames(sheet: Bitmap): List<Rect> {
        val cellWidth = sheet.width / 4
        val cellHeight = sheet.height / 2
        // Always eight cells, indices 0 to 3 in the top row and 4 to 7 in the bottom row.
        return (0 until 8).map { index ->
            val cellLeft = (index % 4) * cellWidth
            val cellTop = (index / 4) * cellHeight
            val cellRight = cellLeft + cellWidth
            val cellBottom = cellTop + cellHeight
            var minX = cellRight
            var minY = cellBottom
            var maxX = cellLeft
            var maxY = cellTop
            // Every second row and column is sampled, so the box can miss up to one pixel on any
            // side; the padding below covers that.
            for (y in cellTop until cellBottom step 2) {
                for (x in cellLeft until cellRight step 2) {
                    if (Color.alpha(sheet.getPixel(x, y)) > 30) {
                        minX = minOf(minX, x)
                        minY = minOf(minY, y)
                        maxX = maxOf(maxX, x)
                        maxY = maxOf(maxY, y)
                    }
                }
            }
            // An empty or one-pixel box falls back to the whole cell, so a blank cell still gives
            // a valid source rectangle.
            if (maxX <= minX || maxY <= minY) {
                Rect(cellLeft, cellTop, cellRight, cellBottom)
            } else {
                // Pads 3 px before and 4 px after the box, clamped to the cell, so edge pixels and
                // the skipped sample line stay inside.
                Rect(
                    (minX - 3).coerceAtLeast(cellLeft),
                    (minY - 3).coerceAtLeast(cellTop),
                    (maxX + 4).coerceAtMost(cellRight),
                    (maxY + 4).coerceAtMost(cellBottom),
                )
            }
        }
    }

    /**
     * Walking figure 278 px tall centred on x and y with a ground shadow below; the walk cycle and
     * bob come from time.
     */
    private fun drawTraveller(
        canvas: Canvas,
        sheet: Bitmap,
        frames: List<Rect>,
        time: Double,
        x: Float,
        y: Float,
        alpha: Int = 255,
    ) {
        // The cell changes 5.2 times per second and cycles through all eight. Example: time 1.0
        // gives cell 5.
        val frame = frames[floor(time * 5.2).toInt() % frames.size]
        // A vertical bob of ±1.4 px at 2.6 cycles per second, i.e. half the cell rate.
        val bob = (sin(time * 5.2 * Math.PI) * 1.4).toFloat()
        // The motion effect may leave the shared paint stroking, so the shadow is filled.
        paint.style = Paint.Style.FILL
        paint.shader = RadialGradient(x, y + 122f, 80f, 0x64000F18, Color.TRANSPARENT, Shader.TileMode.CLAMP)
        paint.alpha = (alpha * 170 / 255f).toInt()
        canvas.drawOval(RectF(x - 70f, y + 105f, x + 70f, y + 142f), paint)
        paint.shader = null
        // The width follows the trimmed cell's aspect ratio, clamped to 116..190 px.
        val drawWidth = (frame.width() * 278f / frame.height()).coerceIn(116f, 190f)
        val destination = RectF(x - drawWidth / 2, y - 139f + bob, x + drawWidth / 2, y + 139f + bob)
        paint.alpha = alpha.coerceIn(0, 255)
        paint.isFilterBitmap = true
        canvas.drawBitmap(sheet, frame, destination, paint)
        paint.alpha = 255
    }

    /**
     * Driving scene drawn at a fixed screen point. In the first 3.6 s the walker leaves the last
     * stop, boards and the car shrinks. In the last 3.7 s the car grows, the walker steps out and
     * walks to the next stop's orbit start. In between the car cruises with turn lean and wheel
     * lines.
     */
    private fun drawCarTransition(
        canvas: Canvas,
        car: Bitmap,
        walker: Bitmap,
        walkerFrames: List<Rect>,
        age: Double,
        duration: Double,
        x: Float,
        y: Float,
        fromPoint: PointF,
        toPoint: PointF,
        turn: Float,
    ) {
        // Driving legs last at least 12.6 s, longer than 3.6 + 3.7, so departing and arriving
        // never overlap.
        val departing = age < carDepartureSeconds
        val arriving = age > duration - carArrivalSeconds
        val carTop = y - 42f
        if (departing) {
            // The car fades in over 0.48 s.
            val carArrival = smooth(age / 0.48).toFloat()
            // The door-open cell is shown from 0.92 s to 2.72 s.
            val doorOpen = age in 0.92..2.72
            drawCar(
                canvas,
                car,
                x,
                carTop,
                doorOpen,
                carArrival,
                targetHeight = mix(230.0, 160.0, smooth((age - 2.45) / (carDepartureSeconds - 2.45))).toFloat(),
            )
            // Same position drawOverlay uses for the fading celebration, the top of the orbit, so
            // the walker starts exactly where that figure was.
            val disembarkedAtStop = celebrationFigureCenter(dwellSeconds + 0.52, fromPoint.x, fromPoint.y)
            val walkOut = cinematicEase(((age - 0.48) / 0.92).coerceIn(0.0, 1.0)).toFloat()
            val boarding = cinematicEase(((age - 1.42) / 0.88).coerceIn(0.0, 1.0)).toFloat()
            val walkerCenter = PointF(
                mix(disembarkedAtStop.x.toDouble(), (x - 72f).toDouble(), walkOut.toDouble()).toFloat(),
                mix(disembarkedAtStop.y.toDouble(), (carTop + 10f).toDouble(), walkOut.toDouble()).toFloat(),
            )
            // Boarding, from 1.42 to 2.30 s, shrinks the walker to 52% about its own centre.
            val liftOff = 1f - boarding * 0.48f
            // The walker fades out over the last 38% of boarding. Example: at boarding 0.81 the
            // value is 1 - smooth(0.5) = 0.5, giving alpha 127.
            val walkerAlpha = ((1.0 - smooth(((boarding - 0.62f) / 0.38f).toDouble())).toFloat() * 255).toInt()
            // The walker is drawn from 0.52 s on, when drawOverlay has finished fading out the
            // celebration figure.
            if (age >= 0.52 && walkerAlpha > 0) {
                canvas.save()
                canvas.scale(liftOff, liftOff, walkerCenter.x, walkerCenter.y)
                drawTraveller(canvas, walker, walkerFrames, (walkOut + 0.7) * age, walkerCenter.x, walkerCenter.y, walkerAlpha)
                canvas.restore()
                paint.alpha = 255
            }
            return
        }

        // Arrival: the car fades back in as a larger close-up, then fades out after the door
        // closes, while the walker steps out and walks to the stop.
        if (arriving) {
            val exit = age - (duration - carArrivalSeconds)
            // The door shows open from 0.62 to 2.62 s of the exit.
            val doorOpen = exit in 0.62..2.62
            // Passed as the car alpha: full until 2.62 s, then fading to 0 by about 3.17 s, before
            // the scene hands over to the stop.
            val doorClose = (1f - smooth((exit - 2.62) / 0.55).toFloat()).coerceIn(0f, 1f)
            val pushIn = smooth(exit / 1.0)
            // The car grows from 160 to 230 px in the first second, then settles toward 210 px
            // between 2.75 and 3.7 s.
            val settle = smooth((exit - 2.75) / (carArrivalSeconds - 2.75))
            drawCar(
                canvas,
                car,
                x,
                carTop,
                doorOpen,
                doorClose,
                targetHeight = mix(mix(160.0, 230.0, pushIn), 210.0, settle).toFloat(),
            )
            // The walker steps out between 0.86 and 1.72 s, moving from the door to 36 px further
            // left and 66 px lower.
            val walkOut = cinematicEase(((exit - 0.86) / 0.86).coerceIn(0.0, 1.0)).toFloat()
            // Between 2.12 and 3.7 s the walker moves to the orbit start of the arrival stop,
            // where the stop-phase celebration begins.
            val arrival = cinematicEase(((exit - 2.12) / (carArrivalSeconds - 2.12)).coerceIn(0.0, 1.0)).toFloat()
            val orbitStart = celebrationFigureCenter(0.0, toPoint.x, toPoint.y)
            val walkerStartX = mix((x - 72f).toDouble(), (x - 108f).toDouble(), walkOut.toDouble()).toFloat()
            val walkerStartY = mix((carTop + 10f).toDouble(), (carTop + 76f).toDouble(), walkOut.toDouble()).toFloat()
            val walkerX = mix(walkerStartX.toDouble(), orbitStart.x.toDouble(), arrival.toDouble()).toFloat()
            val walkerY = mix(walkerStartY.toDouble(), orbitStart.y.toDouble(), arrival.toDouble()).toFloat()
            // The walker grows from 58% to full size as it steps out.
            val walkerScale = 0.58f + walkOut * 0.42f
            // The walker fades in between 0.74 and 1.19 s of the exit.
            val walkerAlpha = smooth((exit - 0.74) / 0.45).let { (it * 255).toInt() }
            if (walkerAlpha > 0) {
                canvas.save()
                canvas.scale(walkerScale, walkerScale, walkerX, walkerY)
                drawTraveller(canvas, walker, walkerFrames, exit * (0.55 + max(walkOut, arrival) * 0.75), walkerX, walkerY, walkerAlpha)
                canvas.restore()
                paint.alpha = 255
            }
            return
        }

        // Cruise: the car stays at 160 px with a 0.15 px bob, leans with the turn, and shows wheel
        // lines timed by age.
        drawCar(canvas, car, x, carTop + (sin(age * 4.8) * 0.15).toFloat(), false, 1f, turn, age, 160f)
    }

    /**
     * Draws half of the car sheet: the left half has the door closed, the right half open. It is
     * scaled to the target height and drawn over an oval shadow, in a frame moved to x, y and
     * rotated and skewed by turn.
     */
    private fun drawCar(
        canvas: Canvas,
        sheet: Bitmap,
        x: Float,
        y: Float,
        doorOpen: Boolean,
        alpha: Float,
        turn: Float = 0f,
        driveAge: Double = -1.0,
        targetHeight: Float = 230f,
    ) {
        if (alpha <= 0f) return
        // The sheet must hold the two states side by side with equal widths.
        val half = sheet.width / 2
        // Picks the closed-door (left) or open-door (right) half.
        val frame = if (doorOpen) Rect(half, 0, sheet.width, sheet.height) else Rect(0, 0, half, sheet.height)
        val drawWidth = half * targetHeight / sheet.height
        // The box runs from 82 - 0.86h to 82 + 0.14h. Example: for h = 160 that is -55.6 to 104.4.
        val destination = RectF(-drawWidth / 2f, 82f - targetHeight * 0.86f, drawWidth / 2f, 82f - targetHeight * 0.86f + targetHeight)
        canvas.save()
        canvas.translate(x, y)
        // Leans up to 5.5 degrees and skews by up to 0.085 at full turn, in the direction of the
        // turn.
        canvas.rotate(turn * 5.5f)
        canvas.skew(turn * 0.085f, 0f)
        paint.shader = RadialGradient(0f, 90f, drawWidth * 0.48f, 0x78000818, Color.TRANSPARENT, Shader.TileMode.CLAMP)
        paint.style = Paint.Style.FILL
        paint.alpha = (190 * alpha).toInt()
        canvas.drawOval(RectF(-drawWidth * 0.42f, 72f, drawWidth * 0.42f, 106f), paint)
        paint.shader = null
        // Wheel lines only when a drive age is passed (the cruise call). They cycle every 18 px at
        // 34 px per second.
        if (driveAge >= 0.0) {
            val motionLine = ((driveAge * 34.0) % 18.0).toFloat()
            paint.color = 0xFF13202B.toInt()
            paint.alpha = (92 * alpha).toInt()
            paint.strokeWidth = 3f
            listOf(-drawWidth * 0.42f, drawWidth * 0.42f).forEach { wheel ->
                canvas.drawLine(wheel, 76f + motionLine, wheel, 102f + motionLine, paint)
            }
        }
        paint.alpha = (255 * alpha).toInt()
        paint.isFilterBitmap = true
        canvas.drawBitmap(sheet, frame, destination, paint)
        canvas.restore()
        paint.alpha = 255
    }
}

/**
 * Map camera for one frame, passed straight into the snapshot's CameraPosition. Longitude comes
 * before latitude, in both the constructor and the copy calls above.
 */
private data class MovieCamera(
    val longitude: Double,
    val latitude: Double,
    val zoom: Double,
    val tilt: Double,
    val bearing: Double,
)

/**
 * Where a frame falls in the timeline, from phaseAt: the stop index, seconds since that stop's
 * section began, the length of its travel part (0 for the first stop), a hold value that phaseAt
 * fills with 0.0, and whether local is still within the travel part.
 */
private data class MoviePhase(
    val index: Int,
    val local: Double,
    val travel: Double,
    val hold: Double,
    val travelling: Boolean,
)

/**
 * One map snapshot with the stop and sampled road positions projected by the same camera. The
 * render loop owns the bitmap and recycles it after encoding the frame.
 */
private data class MovieSnapshot(
    val bitmap: Bitmap,
    val points: List<PointF>,
    val road: List<PointF>,
)
