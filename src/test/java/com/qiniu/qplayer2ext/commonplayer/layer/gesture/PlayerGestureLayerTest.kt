/*
 * Checks the player's gesture layer under Robolectric by sending made-up MotionEvents into its
 * view and writing every listener callback as a string into one shared log. The init block sizes
 * the container to 900×600 and registers listeners for scrolls, taps, double taps, long press,
 * down, raw touch and resize gestures. Each test then drives a gesture through send, drag or
 * pinchAndTurn and compares the log with the expected sequence. Time is simulated: send advances
 * the main looper to each event's timestamp, so the gaps between events are what the gesture
 * detectors measure. gestures() leaves out the raw touch entries, so most tests compare only the
 * gestures the layer recognised.
 */
package com.qiniu.qplayer2ext.commonplayer.layer.gesture

import android.os.SystemClock
import android.view.MotionEvent
import android.view.MotionEvent.*
import android.view.ScaleGestureDetector
import android.widget.FrameLayout
import com.qiniu.qplayer2ext.PlayerFixture
import com.qiniu.qplayer2ext.commonplayer.layer.gesture.detector.RotateGestureDetector
import com.qiniu.qplayer2ext.idle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerGestureLayerTest {
    /**
     * Callbacks append here in the order they fire; JUnit makes a new instance for each test, so
     * every test starts with an empty log.
     */
    private val log = ArrayList<String>()
    private val fx = PlayerFixture()
    private val layer = fx.core.playerGestureLayer!!
    /**
     * Base time for every event: each event's downTime is t0 and its eventTime is t0 plus an
     * offset in milliseconds.
     */
    private val t0 = SystemClock.uptimeMillis()

    init {
        fx.container.layoutParams = FrameLayout.LayoutParams(900, 600)
        idle()
        // The size is checked after idling because the layout must already have run; the scroll
        // progress values the tests expect are distances divided by these 900 and 600 pixels.
        assertEquals(900 to 600, layer.getGestureWidth() to layer.getGestureHeight())
        layer.setVerticalScrollLeftListener(object : VerticalScrollLeftListener {
            override fun onCancel() {}
            override fun onScrollStart() { log += "L.start" }
            override fun onScroll(progress: Float) { log += "L %.2f".format(progress) }
            override fun onScrollStop(progress: Float) { log += "L.stop %.2f".format(progress) }
        })
        layer.setVerticalScrollRightListener(object : VerticalScrollRightListener {
            override fun onCancel() {}
            override fun onScrollStart() { log += "R.start" }
            override fun onScroll(progress: Float) { log += "R %.2f".format(progress) }
            override fun onScrollStop(progress: Float) { log += "R.stop %.2f".format(progress) }
        })
        layer.setHorizontalScrollListener(object : HorizontalScrollListener {
            override fun onCancel() {}
            override fun onScrollStart() { log += "H.start" }
            override fun onScroll(progress: Float, point: Pair<Float, Float>) { log += "H %.2f".format(progress) }
            override fun onScrollStop(progress: Float, point: Pair<Float, Float>) { log += "H.stop %.2f".format(progress) }
        })
        // The tap test expects tapB (priority 3), then tapC (priority 2), and never tapA (priority
        // 1), so listeners are called from the highest priority down and dispatch stops at the
        // first one that returns true.
        for ((name, handled, priority) in listOf(Triple("tapA", true, 1), Triple("tapB", false, 3), Triple("tapC", true, 2)))
            layer.addOnSingleTapListener(object : OnSingleTapListener {
                override fun onSingleTap(event: MotionEvent?): Boolean { log += name; return handled }
            }, priority)
        layer.addOnDoubleTapListener(object : OnDoubleTapListener {
            override fun onDoubleTap(event: MotionEvent): Boolean { log += "double"; return true }
        })
        layer.addOnLongPressListener(object : OnLongPressListener {
            override fun onLongPress(event: MotionEvent?): Boolean { log += "long"; return true }
            override fun onLongPressEnd(event: MotionEvent?) { log += "longEnd" }
        })
        layer.addOnDownListener(object : OnDownListener { override fun onDown(event: MotionEvent) { log += "down" } })
        // Logs the masked action as a number: 0 for down, 1 for up and 2 for move.
        layer.setOnTouchListener(object : OnTouchListener { override fun onTouch(event: MotionEvent?) { log += "raw${event!!.actionMasked}" } })
        layer.setResizableGestureListener(object : OnResizableGestureListener {
            override fun onResizableGestureStart(event: MotionEvent) { log += "rs.start" }
            override fun onResizableGestureEnd(event: MotionEvent) { log += "rs.end" }
            override fun onScale(d: ScaleGestureDetector): Boolean { log += "scale"; return true }
            override fun onScaleBegin(d: ScaleGestureDetector): Boolean { log += "scaleBegin"; return true }
            override fun onScaleEnd(d: ScaleGestureDetector) { log += "scaleEnd" }
            override fun onDown(e: MotionEvent) = true
            override fun onShowPress(e: MotionEvent) {}
            override fun onSingleTapUp(e: MotionEvent) = false
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float) = true
            override fun onLongPress(e: MotionEvent) {}
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float) = true
            override fun onRotateBegin(d: RotateGestureDetector?): Boolean { log += "rotBegin"; return true }
            // Logs the rotation step rounded to whole degrees, which gives "rot 0" and "rot 14" in
            // pinchAndTurn.
            override fun onRotate(d: RotateGestureDetector?): Boolean { log += "rot %.0f".format(d!!.rotationDegreesDelta); return true }
            override fun onRotateEnd(d: RotateGestureDetector?) { log += "rotEnd" }
        })
    }

    /**
     * Each x,y pair in pts is one pointer, whose id equals its index. When the event time is still
     * ahead of the clock, the looper first idles by the difference, so pending timeouts such as
     * long press or tap confirmation can fire before the event arrives.
     */
    private fun send(action: Int, dt: Long, vararg pts: Float) {
        val now = SystemClock.uptimeMillis()
        if (t0 + dt > now) idle(t0 + dt - now)
        val n = pts.size / 2
        val props = Array(n) { PointerProperties().apply { id = it; toolType = TOOL_TYPE_FINGER } }
        val coords = Array(n) { PointerCoords().apply { x = pts[2 * it]; y = pts[2 * it + 1]; pressure = 1f; size = 1f } }
        layer.getView().dispatchTouchEvent(obtain(t0, t0 + dt, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0x1002, 0))
    }

    private fun drag(vararg pts: Float) {
        send(ACTION_DOWN, 0, pts[0], pts[1])
        // Each move is stamped at 10 ms times its index in pts. For drag(100f, 100f, 100f, 200f,
        // 100f, 300f) the moves arrive at 20 and 40 ms and the up arrives at 60 ms.
        for (i in 2 until pts.size step 2) send(ACTION_MOVE, 10L * i, pts[i], pts[i + 1])
        send(ACTION_UP, 10L * pts.size, pts[pts.size - 2], pts[pts.size - 1])
        // The 500 ms idle lets pending tap timeouts finish, so one gesture's callbacks do not run
        // into the next gesture.
        idle(500)
    }

    private fun gestures() = log.filter { !it.startsWith("raw") }

    /**
     * The second finger lands at (600,300) and moves to (700,300), which widens the span from 300
     * to 400 and drives the scale callbacks. It then moves to (700,400), which turns the line
     * between the fingers by atan(100/400), about 14 degrees.
     */
    private fun pinchAndTurn() {
        send(ACTION_DOWN, 0, 300f, 300f)
        send(ACTION_POINTER_DOWN or (1 shl ACTION_POINTER_INDEX_SHIFT), 10, 300f, 300f, 600f, 300f)
        send(ACTION_MOVE, 30, 300f, 300f, 700f, 300f)
        send(ACTION_MOVE, 50, 300f, 300f, 700f, 400f)
        send(ACTION_POINTER_UP or (1 shl ACTION_POINTER_INDEX_SHIFT), 60, 300f, 300f, 700f, 400f)
        send(ACTION_UP, 70, 300f, 300f)
        idle(500)
    }

    @Test
    fun tapReachesSingleTapListenersByPriorityUntilHandled() {
        drag(450f, 300f)
        // A tap in the centre logs down, then reaches tapB, which returns false, and stops at
        // tapC.
        assertEquals(listOf("down", "tapB", "tapC"), gestures())
    }

    @Test
    fun doubleTapAndLongPressReachTheirListeners() {
        // Two taps 150 ms apart each log down, but they produce one double tap and no single-tap
        // callbacks.
        for (dt in listOf(0L, 150L)) { send(ACTION_DOWN, dt, 450f, 300f); send(ACTION_UP, dt + 50, 450f, 300f) }
        idle(500)
        assertEquals(listOf("down", "double", "down"), gestures())
        log.clear()
        send(ACTION_DOWN, 1000, 450f, 300f)
        // Holding for 1000 ms lets the long-press timeout fire. The up at 2200 ms then reports the
        // end of the long press.
        idle(1000)
        send(ACTION_UP, 2200, 450f, 300f)
        assertEquals(listOf("down", "long", "longEnd"), gestures())
    }

    @Test
    fun verticalDragsReportByThirdWithProgress() {
        // x=100 lies in the left third (900/3 = 300) and x=800 in the right third. The moves of
        // 100 and 200 pixels give 100/600 = 0.17 and 200/600 = 0.33, and the move of 150 pixels
        // gives 150/600 = 0.25. The stop callback repeats the last progress value.
        drag(100f, 100f, 100f, 200f, 100f, 300f)
        drag(800f, 100f, 800f, 250f)
        assertEquals(listOf("down", "L.start", "L 0.17", "L 0.33", "L.stop 0.33",
            "down", "R.start", "R 0.25", "R.stop 0.25"), gestures())
    }

    @Test
    fun horizontalDragStartsPastFivePercentAndEdgeDragsReportNothing() {
        // The first move of 20 pixels stays below 5% of 900 (45 pixels) and reports nothing. Then
        // 100/900 = 0.11 and 180/900 = 0.20. The drags that start at x=5 and at y=30 begin near an
        // edge and log only down.
        drag(300f, 300f, 320f, 300f, 400f, 305f, 480f, 305f)
        drag(5f, 300f, 5f, 400f, 100f, 400f)
        drag(450f, 30f, 450f, 200f, 700f, 200f)
        assertEquals(listOf("down", "H.start", "H 0.11", "H 0.20", "H.stop 0.20", "down", "down"), gestures())
    }

    @Test
    fun twoFingersResizeUnlessForbidden() {
        pinchAndTurn()
        // Order of a two-finger gesture: the rotate and scale begin callbacks wrap the resize
        // start, and the end callbacks unwind in the matching order.
        assertEquals(listOf("down", "rotBegin", "rs.start", "scaleBegin", "scale", "rot 0", "scale", "rot 14",
            "scaleEnd", "rotEnd", "rs.end"), gestures())
        log.clear()
        // With resizing forbidden, the same pinch logs only the first down.
        layer.forbiddenResizeGesture(true)
        pinchAndTurn()
        assertEquals(listOf("down"), gestures())
    }

    @Test
    fun forbiddenInnerTouchEventSendsRawTouchesOnly() {
        layer.forbiddenInnerTouchEvent(true)
        drag(100f, 100f, 100f, 300f)
        // The log is read unfiltered here: with inner handling forbidden, only raw down, move and
        // up reach the listeners.
        assertEquals(listOf("raw0", "raw2", "raw1"), log)
    }
}
