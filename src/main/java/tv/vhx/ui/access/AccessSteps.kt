/*
 * Declares the access gate's own steps. Only the SSO step carries state, a sign-in flag kept in
 * its arguments so that it survives fragment recreation.
 */
package tv.vhx.ui.access

import androidx.core.os.bundleOf
import tv.vhx.ui.subscription.stepviews.StepFragment

class AccountSetupStepFragment : StepFragment()

class ReceiptAssociationStepFragment : StepFragment()

class SsoStepFragment : StepFragment() {

    /**
     * requireArguments throws when the fragment was made without newInstance.
     */
    val isSignIn: Boolean get() = requireArguments().getBoolean(IS_SIGN_IN)

    companion object {
        private const val IS_SIGN_IN = "SsoStepFragment.isSignIn"

        fun newInstance(isSignIn: Boolean) = SsoStepFragment().apply { arguments = bundleOf(IS_SIGN_IN to isSignIn) }
    }
}
