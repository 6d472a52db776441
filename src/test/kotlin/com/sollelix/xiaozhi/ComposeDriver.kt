package com.sollelix.xiaozhi

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * A JUnit rule doing a few lines of what ui-test does (ui-test-junit4 isn't served here), on Compose's own
 * test hooks. Use it in every Robolectric test that shows Compose UI, and close the activity in @After.
 */
class ComposeDriver : ExternalResource() {
    val roots = mutableListOf<ViewRootForTest>()

    override fun before() {
        allowPatch()
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // Frames only when the clock moves, 16 ms apart: else Robolectric delivers vsync at once, with a frozen
        // clock, and any running animation makes ShadowLooper.idle() spin forever.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    // Drain the main looper once the activity is gone: Robolectric drops the messages still queued when a test
    // ends, and a dropped one leaves Compose's static AndroidUiDispatcher / GlobalSnapshotManager waiting
    // forever, so that in every later test of the same sandbox state changes never recompose.
    override fun after() { idle(); ViewRootForTest.onViewCreatedCallback = null }

    /**
     * Runs the main looper for [ms] of simulated time, frame by frame, so that animations (ripples, menus) and
     * delays run to their end. (One idleFor(ms) would move the clock once and run only what was due by then.)
     */
    fun idle(ms: Long = 1000) = repeat((ms / 16).toInt().coerceAtLeast(1)) {
        // No frame is drawn here, and Compose measures and lays out changed content when it draws: a layout
        // request makes the next frame do that part.
        roots.filter { it.view.isAttachedToWindow }.forEach { it.view.requestLayout() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }

    /** Idles until [done] holds, in real time too (server calls finish on other threads); fails after [seconds]. */
    fun waitUntil(what: String, seconds: Long = 15, done: () -> Boolean) {
        val deadline = System.nanoTime() + seconds * 1_000_000_000
        while (!done()) {
            check(System.nanoTime() < deadline) { "timed out waiting for $what among ${texts()}" }
            idle(16)
            Thread.sleep(5)
        }
    }

    fun nodes(): List<Pair<ViewRootForTest, SemanticsNode>> =
        roots.filter { it.view.isAttachedToWindow }.flatMap { r -> r.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).map { r to it } }

    fun texts(): List<String> = nodes().flatMap { (_, n) ->
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText))).map { it.text }
    }

    fun find(what: String, pick: (SemanticsNode) -> Boolean) =
        nodes().firstOrNull { pick(it.second) } ?: error("no node $what among ${texts()}")

    fun byTag(tag: String) = find("tagged $tag") { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
    fun byText(text: String) = find("with text $text") { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

    /** A real tap: touch events at the node's centre, through the view system. */
    fun tap(target: Pair<ViewRootForTest, SemanticsNode>) {
        val (root, node) = target
        val c: Offset = node.boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        root.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        root.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, c.x, c.y, 0))
        idle()
    }

    /** A finger drag from [from] by [dy] px in [steps] moves, 16 ms apart. */
    fun drag(root: ViewRootForTest, from: Offset, dy: Float, steps: Int = 20) {
        val t = SystemClock.uptimeMillis()
        val v = root.view
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.x, from.y, 0))
        for (i in 1..steps) {
            idle(16)
            v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, from.x, from.y + dy * i / steps, 0))
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, from.x, from.y + dy, 0))
        idle()
    }

    fun click(target: Pair<ViewRootForTest, SemanticsNode>) {
        target.second.config[SemanticsActions.OnClick].action!!.invoke(); idle()
    }

    fun typeText(target: Pair<ViewRootForTest, SemanticsNode>, text: String) {
        target.second.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text)); idle()
    }

    fun rootView(): View = roots.first().view
}
