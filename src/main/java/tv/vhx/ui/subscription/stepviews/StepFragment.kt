/*
 * Is the base type that every gate step extends, so a gate can find and swap steps of any kind.
 */
package tv.vhx.ui.subscription.stepviews

import androidx.fragment.app.Fragment

/**
 * One step of a gate. [eventName] is the step event that led to it.
 */
open class StepFragment : Fragment() {
    var eventName: String? = null
}

class SuccessStepFragment : StepFragment()
