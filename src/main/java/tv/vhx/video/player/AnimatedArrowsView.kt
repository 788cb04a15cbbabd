/*
 * Shows three 16dp arrow icons in a row that light up one after another while the view is visible,
 * either as fast-forward or, mirrored, as rewind. The init block reads the direction from the
 * arrowDirection style attribute, then builds and adds the arrows. Becoming visible calls
 * startAnimation, which launches a main-thread coroutine that steps the arrows every 350 ms.
 * Becoming hidden or detaching from the window cancels that job, and its cancellation handler
 * fades the two trailing arrows out while the leading arrow stays shown.
 */
package tv.vhx.video.player

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.vhx.R

class AnimatedArrowsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * Added left to right in this order; which one leads the sweep depends on isFastForward.
     */
    private val firstImage: ImageView
    private val secondImage: ImageView
    private val thirdImage: ImageView

    private val isFastForward: Boolean

    /**
     * The running animation coroutine, or null before the first start; its isActive state is what
     * stops a second loop from starting.
     */
    private var job: Job? = null

    /**
     * Bound to the main dispatcher because the loop touches views directly.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    init {
        isFocusable = false
        isClickable = false

        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.AnimatedArrowsView, 0, 0)
        try {
            // An arrowDirection of 0, which is also the default when the attribute is unset, means
            // fast-forward; any other value gives rewind.
            this.isFastForward = a.getInteger(R.styleable.AnimatedArrowsView_arrowDirection, 0) == 0
        } finally {
            a.recycle()
        }

        // 16dp converted to pixels, used as both the width and the height of each arrow.
        val px =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics)
                .toInt()

        // createArrow reads isFastForward, so the direction must be assigned before these calls.
        firstImage = createArrow(px)
        secondImage = createArrow(px)
        thirdImage = createArrow(px)

        addView(firstImage)
        addView(secondImage)
        addView(thirdImage)
    }

    private fun createArrow(px: Int): ImageView {
        return ImageView(context).apply {
            this.layoutParams = LayoutParams(px, px)
            // Rewind arrows are the same drawable mirrored around the vertical axis.
            this.rotationY = if (isFastForward) 0f else 180f
            this.visibility = View.INVISIBLE
            this.isFocusable = false
            this.isClickable = false
            this.background = ContextCompat.getDrawable(context, R.drawable.ic_fast_forward)
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)

        // This callback also fires when an ancestor's visibility changes, so repeated VISIBLE
        // calls can arrive; startAnimation ignores them while a job is active.
        if (visibility == View.VISIBLE) {
            startAnimation()
        } else {
            job?.cancel()
        }
    }

    private fun startAnimation() {
        val isAnimationActive = job?.isActive == true
        if (isAnimationActive) return

        // Ordered from the leading arrow outward: left to right for fast-forward, right to left
        // for rewind, so the sweep follows the arrow direction.
        val visibleItems: List<ImageView>
        if (isFastForward) {
            visibleItems = listOf(
                firstImage,
                secondImage,
                thirdImage
            )
        } else {
            visibleItems = listOf(
                thirdImage,
                secondImage,
                firstImage
            )
        }

        // The leading arrow appears at once and is never faded.
        visibleItems[0].visibility = View.VISIBLE

        job = scope.launch {
            try {
                // Reads the job field; Dispatchers.Main dispatches the body later, so by then job
                // already holds this coroutine.
                while (job?.isActive == true) {
                    // Each tick picks one step from the current visibility: fade in the second
                    // arrow, then the third, then fade both out. Example: ticks at 0, 350 and 700
                    // ms give second in, third in, both out (done by 950 ms), and the cycle
                    // restarts at 1050 ms.
                    when {
                        visibleItems[1].visibility != View.VISIBLE -> {
                            visibleItems[1]
                                .animate()
                                .alpha(1f)
                                .setDuration(250)
                                .withStartAction {
                                    // Visibility turns VISIBLE when the fade begins, well before
                                    // the next tick checks it.
                                    visibleItems[1].visibility = View.VISIBLE
                                    visibleItems[1].alpha = 0f
                                }
                                .withEndAction {
                                    visibleItems[1].alpha = 1f
                                }
                                .start()
                        }

                        visibleItems[2].visibility != View.VISIBLE -> {
                            visibleItems[2]
                                .animate()
                                .alpha(1f)
                                .setDuration(250)
                                .withStartAction {
                                    visibleItems[2].visibility = View.VISIBLE
                                    visibleItems[2].alpha = 0f
                                }
                                .withEndAction {
                                    visibleItems[2].alpha = 1f
                                }
                                .start()
                        }

                        else -> {
                            visibleItems[1]
                                .animate()
                                .alpha(0f)
                                .setDuration(250)
                                .withEndAction {
                                    // Alpha goes back to 1 once the arrow is hidden, so it is
                                    // fully opaque the next time it is made visible.
                                    visibleItems[1].visibility = View.INVISIBLE
                                    visibleItems[1].alpha = 1f
                                }
                                .start()

                            visibleItems[2]
                                .animate()
                                .alpha(0f)
                                .setDuration(250)
                                .withEndAction {
                                    visibleItems[2].visibility = View.INVISIBLE
                                    visibleItems[2].alpha = 1f
                                }
                                .start()
                        }
                    }
                    // 350 ms outlasts the 250 ms fades, so each step ends before the next check;
                    // cancellation surfaces here as the exception caught below.
                    delay(350)
                }
            } catch (e: CancellationException) {
                // Cancelled while waiting: hide the trailing arrows
                visibleItems[1]
                    .animate()
                    .alpha(0f)
                    .setDuration(250)
                    .withEndAction {
                        visibleItems[1].visibility = View.INVISIBLE
                        visibleItems[1].alpha = 1f
                    }
                    .start()

                visibleItems[2]
                    .animate()
                    .alpha(0f)
                    .setDuration(250)
                    .withEndAction {
                        visibleItems[2].visibility = View.INVISIBLE
                        visibleItems[2].alpha = 1f
                    }
                    .start()
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Stops the loop from animating a detached view and runs the same trailing fade-out.
        job?.cancel()
        super.onDetachedFromWindow()
    }
}
