/*
 * Declares the reset-password steps. The phone step keeps the email to reset in its arguments, and
 * that email may be null.
 */
package tv.vhx.ui.subscription.stepviews.resetpassword

import androidx.core.os.bundleOf
import tv.vhx.ui.subscription.stepviews.StepFragment

class ResetPasswordFragment : StepFragment() {

    /**
     * Null when newInstance was given null; requireArguments throws for an instance made without
     * arguments.
     */
    val email: String? get() = requireArguments().getString(EMAIL)

    companion object {
        private const val EMAIL = "ResetPasswordFragment.email"

        fun newInstance(email: String?) = ResetPasswordFragment().apply { arguments = bundleOf(EMAIL to email) }
    }
}

class TVResetPasswordStepFragment : StepFragment()
