/*
 * Checks under Robolectric how AnimatedArrowsView shows its three child arrows in turn. Each test
 * builds the view through arrows(), which also sets the shared parent field, so arrows() must run
 * before parent is used. Each test then makes the view visible, and states() steps the paused main
 * looper and records each new on/off pattern of the children. Comparing those lists checks the
 * order, the repeat and what stays shown once the cycle stops.
 */
package tv.vhx.video.player

import android.app.Activity
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.FrameLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.R

/** The view as a layout places it: hidden at first, with the direction attribute given or left out. */
@RunWith(RobolectricTestRunner::class)
class AnimatedArrowsViewTest {

    private lateinit var parent: FrameLayout

    private fun arrows(direction: String?): AnimatedArrowsView {
        // With a null direction no attribute is added, so the view's default applies; the first
        // test expects forward arrows in that case.
        val attrs = Robolectric.buildAttributeSet().apply { direction?.let { addAttribute(R.attr.arrowDirection, it) } }.build()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        parent = FrameLayout(activity).also { activity.setContentView(it) }
        return AnimatedArrowsView(activity, attrs).also {
            it.visibility = View.GONE
            parent.addView(it)
        }
    }

    /**
     * One Boolean per child, true when it is VISIBLE; for example [true, false, false] means only
     * the first arrow shows.
     */
    private fun AnimatedArrowsView.shown() = (0 until childCount).map { getChildAt(it).visibility == View.VISIBLE }

    /** Advances the main looper's clock 10 ms at a time until the arrows have taken [count] states, for 5 s at most. */
    private fun AnimatedArrowsView.states(count: Int): List<List<Boolean>> {
        val states = mutableListOf(shown())
        repeat(500) {
            // This is checked before each step, so the list stops at count states; after 500 steps
            // of 10 ms a shorter list is returned and the assertion fails.
            if (states.size == count) return states
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10))
            // Only changes are recorded, so a 10 ms step that leaves the pattern as it was adds
            // nothing.
            if (shown() != states.last()) states += shown()
        }
        return states
    }

    private val first = listOf(true, false, false)
    private val firstTwo = listOf(true, true, false)
    private val all = listOf(true, true, true)
    private val third = listOf(false, false, true)
    private val lastTwo = listOf(false, true, true)

    @Test
    fun `fast-forward arrows show in turn while visible, then the trailing ones hide when it is hidden`() {
        val view = arrows(null)
        assertEquals(List(3) { 0f to R.drawable.ic_fast_forward }, (0 until view.childCount).map {
            view.getChildAt(it).rotationY to shadowOf(view.getChildAt(it).background).createdFromResId
        })
        view.visibility = View.VISIBLE
        // Six states cover two full cycles, which shows the sequence starts again after all three
        // arrows have shown.
        assertEquals(listOf(first, firstTwo, all, first, firstTwo, all), view.states(6))
        view.visibility = View.GONE
        // The first entry is the pattern left from the running cycle; the one change after hiding
        // leaves only the first arrow shown.
        assertEquals(listOf(all, first), view.states(3))
    }

    @Test
    fun `rewind arrows are mirrored, start from the third and stop when detached`() {
        val view = arrows("rewind")
        assertEquals(List(3) { 180f }, (0 until view.childCount).map { view.getChildAt(it).rotationY })
        view.visibility = View.VISIBLE
        assertEquals(listOf(third, lastTwo, all), view.states(3))
        parent.removeView(view)
        // Removing the view from its parent detaches it, which stops the cycle the way hiding does
        // and leaves the third arrow shown.
        assertEquals(listOf(all, third), view.states(3))
    }
}
