package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.billing.BillingViewModel
import tv.vhx.dialog.showPromptToCancelMagicLink
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.stepviews.SuccessStepFragment
import tv.vhx.ui.subscription.stepviews.resetpassword.ResetPasswordFragment
import tv.vhx.ui.subscription.stepviews.resetpassword.TVResetPasswordStepFragment
import tv.vhx.ui.subscription.stepviews.signin.SignInMagicLinkStepFragment
import tv.vhx.ui.subscription.stepviews.signin.SignInPasswordStepFragment
import tv.vhx.ui.subscription.stepviews.signin.SignInStepFragment
import tv.vhx.ui.subscription.stepviews.signin.TvSignInStepFragment
import tv.vhx.ui.subscription.stepviews.signup.SignUpStepFragment
import tv.vhx.ui.subscription.stepviews.signup.TvSignUpStepFragment
import tv.vhx.util.Branded
import tv.vhx.util.Device

/**
 * Hosts the sign-up, sign-in, account-setup and receipt-association steps as child fragments, and
 * moves between them when a child step reports an event.
 */
class AuthGateFragment : GateFragment() {

    /**
     * This is null when there are no arguments or the stored value is not a FirstStep, and
     * getFirstFragment treats null the same as SIGN_UP.
     */
    private val firstStep: FirstStep? get() = arguments?.getSerializable(FIRST_STEP) as? FirstStep
    private val buyInfo: GateFragment.BuyInfo? get() = arguments?.getParcelable(BUY_INFO_EXTRA)
    /**
     * This defaults to false both when the key is missing and when there are no arguments.
     */
    private val forFreeTier: Boolean get() = arguments?.getBoolean(FOR_FREE_TIER, false) ?: false

    private val billingViewModel = BillingViewModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The free tier always uses the branded free subscription id, even if a BuyInfo was
        // passed. Otherwise the id comes from buyInfo, and is null when there is none. The value
        // is set globally and cleared again in onDestroyView.
        val productId = if (forFreeTier) Branded.freeSubscriptionId else buyInfo?.productId
        AnalyticsClient.defaultProductId = productId

        // When a pending purchase is resumed, the gate closes at once, so the step listener and
        // the first step are never set up.
        if (handlePendingPurchase()) {
            closeGateStack()
            return
        }

        setupStepEventListener()

        // Nothing opens until the SSO flag has a non-null value, because getFirstFragment needs a
        // definite Boolean to choose between the SSO and the plain step.
        AccessApiClient.ssoEnabledLiveData.observe(viewLifecycleOwner) {
            if (it != null) {
                openFirstStep {
                    getFirstFragment(it)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the id stops later analytics events from being tagged with this gate's product.
        AnalyticsClient.defaultProductId = null
    }

    /**
     * If the magic-link step is on top, the user must confirm in the prompt first, and the gate
     * only closes from the prompt's callback.
     */
    override fun closeGateStack() {
        val currentStep = findTopStepFragment()
        if (currentStep is SignInMagicLinkStepFragment) {
            showPromptToCancelMagicLink(currentStep) {
                super.closeGateStack()
            }
        } else {
            super.closeGateStack()
        }
    }

    private fun setupStepEventListener() {
        // Child steps send their event under the request key "GateFragment.stepEvent", and the
        // same key inside the bundle names the event. Event names not matched below are ignored.
        // The listener is tied to viewLifecycleOwner, so it stops when the view is destroyed.
        childFragmentManager.setFragmentResultListener("GateFragment.stepEvent", viewLifecycleOwner) { _, bundle ->
            when (bundle.getString("GateFragment.stepEvent")) {
                "GateFragment.accountSetup",
                ACCOUNT_CREATED,
                OAUTH_TOKEN_RECEIVED -> { // hide the web view and continue with account setup
                    // The web view layout may be absent from the current view, and in that case
                    // the safe call simply skips hiding it.
                    findViewById<View>(R.id.web_view_layout)?.visibility = View.GONE
                    navigateTo(AccountSetupStepFragment())
                }

                FORGOT_PASSWORD -> {
                    // The reset form is started with the stored subscription email.
                    navigateTo(ResetPasswordFragment.newInstance(VHXApplication.preferences.subscriptionEmail))
                }

				"GateFragment.resetPassword" -> {
					navigateTo(TVResetPasswordStepFragment()) //goto forgot password screen
				}

                "GateFragment.signInEmailPasswordRequested" -> {
                    navigateTo(TvSignInStepFragment())
                }

                "GateFragment.signInRequested" -> if(Device.type == Device.Type.TV){
                   navigateTo(TvSignInStepFragment())
                } else {
                    navigateTo(SignInStepFragment())
                }

                "GateFragment.signUpRequested" -> if(Device.type == Device.Type.TV){
                    navigateTo(TvSignUpStepFragment())
                } else {
                    navigateTo(SignUpStepFragment())
                }

                REGISTERED_EMAIL -> {
                    // When passwords are disabled for the brand, a registered email goes straight
                    // to the magic-link step instead of the password step.
                    if (Branded.disablePassword) {
                        navigateTo(SignInMagicLinkStepFragment())
                    } else {
                        navigateTo(SignInPasswordStepFragment())
                    }
                }

                MAGIC_LINK_REQUESTED -> {
                    navigateTo(SignInMagicLinkStepFragment())
                }

                LOGIN_SUCCESSFUL -> {
                    // Unsent receipt data means a purchase still has to be linked to the account,
                    // so the association step runs before the success step.
                    homeActivity?.onSignInCompleted()
                    if (VHXApplication.preferences.unsentReceiptData == null) {
                        navigateTo(SuccessStepFragment())
                    } else {
                        navigateTo(ReceiptAssociationStepFragment())
                    }
                }

                "GateFragment.allSet" -> {
                    // The result is published to the parent fragment manager under AUTH_RESULT,
                    // with "GateFragment.allSet" as the value.
                    closeGateStack()
                    setFragmentResult(
                            AUTH_RESULT, bundleOf(AUTH_RESULT to "GateFragment.allSet")
                    )
                }

                "GateFragment.signOut" -> {
                    onSignOutRequested()
                }

                "GateFragment.retryAssociationLater" -> {
                    onFinishLaterRequested()
                }

                "GateFragment.userRetried" -> {
                    // A retry passes null for both button slots, undoing the button that the error
                    // events below set.
                    setVisibleNavButtons(null, null)
                }

                "GateFragment.associationError" -> {
                    setVisibleNavButtons(null, NavButton.FINISH_LATER)
                }

                ACCOUNT_SETUP_ERROR -> {
                    setVisibleNavButtons(null, NavButton.SIGN_OUT)
                }

                "GateFragment.receiptAssociated" -> {
                    navigateTo(SuccessStepFragment())
                }

                "GateFragment.resumeAssociation" -> {
                    navigateTo(ReceiptAssociationStepFragment())
                }
            }
        }
    }

    /**
     * The value is resolved through redirectIfNeeded first. For example, RESUME_ASSOCIATION while
     * logged out, with sign-up allowed, becomes SIGN_UP. On a TV with SSO enabled, that then
     * yields a TvSignInStepFragment with no eventName set.
     */
    internal fun getFirstFragment(isSsoEnabled: Boolean) : StepFragment {
        when (firstStep?.redirectIfNeeded()) {
            FirstStep.RESUME_ASSOCIATION -> return ReceiptAssociationStepFragment().apply {
                eventName = "GateFragment.resumeAssociation"
            }

            FirstStep.ACCOUNT_SETUP -> return AccountSetupStepFragment().apply {
                eventName = "GateFragment.accountSetup"
            }

            FirstStep.SIGN_IN -> {
                return when{
                    // The TV check comes before the SSO check, so TVs never get SsoStepFragment.
                    // The argument is true for the sign-in path and false for the sign-up path
                    // below.
                    Device.isTv() -> TvSignInStepFragment().apply { eventName = "GateFragment.signInRequested" }
                    isSsoEnabled -> SsoStepFragment.newInstance(true)
                    else -> SignInStepFragment().apply { eventName = "GateFragment.signInRequested" }
                }
            }

            FirstStep.SIGN_UP, null -> {
                return when{
                    // On a TV with SSO enabled, sign-up starts at the TV sign-in step.
                    Device.isTv() -> if(isSsoEnabled) TvSignInStepFragment() else TvSignUpStepFragment().apply { eventName = "GateFragment.signUpRequested" }
                    isSsoEnabled -> SsoStepFragment.newInstance(false)
                    else -> SignUpStepFragment().apply { eventName = "GateFragment.signUpRequested" }
                }
            }
        }
    }

    /**
     * Returns true only when resuming association, the stored receipt is pending and a product id
     * is stored. It returns false when there is no activity.
     */
    private fun handlePendingPurchase(): Boolean {
        val activity = activity ?: return false
        val sku = VHXApplication.preferences.unsentProductId
        val receiptData = VHXApplication.preferences.unsentReceiptData
        if (
            firstStep != FirstStep.RESUME_ASSOCIATION ||
            receiptData == null ||
            !receiptData.isPending() ||
            sku == null
        ) return false

        // The purchase result is ignored here. The subscription is added to compositeDisposable so
        // that it is disposed together with the others held there.
        billingViewModel.buy(activity, receiptData.billingSku, sku)
            .subscribe { _, _ -> }
            .addTo(compositeDisposable)
        return true
    }

    enum class FirstStep {
        SIGN_UP, SIGN_IN, ACCOUNT_SETUP, RESUME_ASSOCIATION;

        /**
         * Only RESUME_ASSOCIATION changes, and only for a logged-out user: it becomes SIGN_IN when
         * the brand disables sign-up, and SIGN_UP otherwise. Every other value is returned
         * unchanged.
         */
        fun redirectIfNeeded(): FirstStep = when {
            this == RESUME_ASSOCIATION && !VHXApplication.preferences.isLoggedIn -> {
                when {
                    Branded.disableSignUp -> SIGN_IN
                    else -> SIGN_UP
                }
            }
            else -> this
        }
    }

    companion object {
        /**
         * This string is both the request key and the bundle key of the result sent when the flow
         * reaches "GateFragment.allSet".
         */
        const val AUTH_RESULT = "AuthGateFragment.authResult"
        private const val FIRST_STEP = "AuthGateFragment.firstStep"
        private const val BUY_INFO_EXTRA = "AuthGateFragment.buyInfoExtra"
        private const val FOR_FREE_TIER = "AuthGateFragment.forFreeTier"

        /**
         * These event names are matched against the value that child steps send in the step-event
         * bundle.
         */
        const val ACCOUNT_CREATED = "AuthGateFragment.accountCreated"
        const val ACCOUNT_SETUP_ERROR = "GateFragment.accountSetupError"
        const val FORGOT_PASSWORD = "AuthGateFragment.forgotPassword"
        const val REGISTERED_EMAIL = "AuthGateFragment.registeredEmail"
        const val MAGIC_LINK_REQUESTED = "AuthGateFragment.magicLinkRequested"
        const val LOGIN_SUCCESSFUL = "AuthGateFragment.loginSuccessful"
        const val OAUTH_TOKEN_RECEIVED = "AuthGateFragment.oauthTokenReceived"

        /**
         * No BuyInfo is stored here, so the analytics product id is null unless forFreeTier is
         * true.
         */
        fun newInstance(firstStep: FirstStep, forFreeTier: Boolean = false) = AuthGateFragment().apply {
            arguments = Bundle().apply {
                putSerializable(FIRST_STEP, firstStep)
                putBoolean(FOR_FREE_TIER, forFreeTier)
            }
        }

        /**
         * forFreeTier is forced to false here, so the analytics product id comes from buyInfo.
         */
        fun newInstance(firstStep: FirstStep, buyInfo: GateFragment.BuyInfo) = AuthGateFragment().apply {
            arguments = Bundle().apply {
                putSerializable(FIRST_STEP, firstStep)
                putParcelable(BUY_INFO_EXTRA, buyInfo)
                putBoolean(FOR_FREE_TIER, false)
            }
        }
    }
}
