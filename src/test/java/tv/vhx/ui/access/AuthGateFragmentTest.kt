/*
 * Drives AuthGateFragment inside real HomeActivity instances under Robolectric. It stands in for
 * the steps by posting step events as fragment results, then reads which step fragment the
 * container shows. Shared singletons are set per test: the access API URL points at a mock server,
 * the SSO LiveData is set directly, and the brand switches are reset. After each action the test
 * idles the main looper, because fragment commits, result delivery and gate removal all run as
 * posted work.
 */
package tv.vhx.ui.access

import android.os.Looper.getMainLooper
import android.view.View
import android.widget.Button
import androidx.core.os.bundleOf
import androidx.fragment.app.commit
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.setQualifiers
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import tv.vhx.HomeActivity
import tv.vhx.Preferences.ReceiptData
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.billing.BillingStore
import tv.vhx.ui.access.AuthGateFragment.Companion.FORGOT_PASSWORD
import tv.vhx.ui.access.AuthGateFragment.Companion.LOGIN_SUCCESSFUL
import tv.vhx.ui.access.AuthGateFragment.Companion.MAGIC_LINK_REQUESTED
import tv.vhx.ui.access.AuthGateFragment.Companion.REGISTERED_EMAIL
import tv.vhx.ui.access.AuthGateFragment.FirstStep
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

/** The gate in the app's home activity, which opens it itself for a signed-out user or an unsent receipt. */
@RunWith(RobolectricTestRunner::class)
class AuthGateFragmentTest {

    @get:Rule
    val accessApi = MockWebServer().apply { (dispatcher as QueueDispatcher).setFailFast(true) }

    private val preferences get() = VHXApplication.preferences
    private lateinit var activity: HomeActivity
    private lateinit var gate: AuthGateFragment

    @Before
    fun setUp() {
        // Points HomeActivity's SSO lookup at the mock server before any activity starts.
        preferences.accessApiUrl = accessApi.url("/").toString()
        // Branded is a process-wide object that some tests change, so its switches are reset
        // before each test.
        Branded.disableSignUp = false
        Branded.disablePassword = false
    }

    /** Launches the home activity and, when given, adds [added] to it as a caller would, for a signed-in user. */
    private fun open(added: AuthGateFragment? = null, sso: Boolean? = false) {
        // Signing in first keeps HomeActivity from adding a gate of its own unless a receipt is
        // stored, so the added gate is the only fragment.
        if (added != null) preferences.isLoggedIn = true
        // Set before launch so the gate sees the flag from its start; null stands for no answer
        // yet.
        AccessApiClient.ssoEnabledLiveData.value = sso
        activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        added?.let { activity.supportFragmentManager.commit { add(android.R.id.content, it) } }
        // Runs the pending commits, so the gate and its first step exist afterwards.
        shadowOf(getMainLooper()).idle()
        // Assigns gate only when exactly one fragment is present; otherwise gate keeps the value
        // from the previous open.
        activity.supportFragmentManager.fragments.singleOrNull()?.let { gate = it as AuthGateFragment }
    }

    private fun send(event: String) {
        // Posts the event as a step would, under the key the gate listens for on its child
        // fragment manager, then idles so the gate can react.
        gate.childFragmentManager.setFragmentResult("GateFragment.stepEvent", bundleOf("GateFragment.stepEvent" to event))
        shadowOf(getMainLooper()).idle()
    }

    private val top get() = gate.findTopStepFragment()
    private val gateIsOpen get() = activity.supportFragmentManager.fragments.isNotEmpty()

    @Test
    fun `first step follows the step, the device and the SSO flag`() {
        for ((firstStep, qualifiers, sso, step) in listOf(
            listOf(FirstStep.SIGN_IN, "", false, SignInStepFragment::class),
            listOf(FirstStep.SIGN_IN, "", true, SsoStepFragment::class),
            listOf(FirstStep.SIGN_IN, "television", true, TvSignInStepFragment::class),
            listOf(FirstStep.SIGN_UP, "", true, SsoStepFragment::class),
            listOf(FirstStep.SIGN_UP, "television", false, TvSignUpStepFragment::class),
            listOf(FirstStep.SIGN_UP, "television", true, TvSignInStepFragment::class),
            listOf(FirstStep.ACCOUNT_SETUP, "", true, AccountSetupStepFragment::class),
            listOf(FirstStep.RESUME_ASSOCIATION, "", false, ReceiptAssociationStepFragment::class)
        )) {
            // Qualifiers without a leading plus replace the earlier ones, so "notnight" stands for
            // a non-television device and clears the television setting left by an earlier row.
            setQualifiers(if (qualifiers == "") "notnight" else qualifiers as String)
            open(AuthGateFragment.newInstance(firstStep as FirstStep), sso as Boolean)
            assertEquals("$firstStep $qualifiers $sso", step, top!!::class)
            // Only the SSO step carries isSignIn, and it must be true only when the first step is
            // SIGN_IN.
            if (top is SsoStepFragment) assertEquals(firstStep == FirstStep.SIGN_IN, (top as SsoStepFragment).isSignIn)
        }
    }

    @Test
    fun `resuming association signed out redirects to sign-up, or sign-in without sign-up, and waits for the SSO flag`() {
        // A stored receipt and no sign-in make HomeActivity open the gate at RESUME_ASSOCIATION by
        // itself.
        preferences.unsentReceiptData = ReceiptData("sku", pending = false)
        open(sso = null)
        // The gate waits for the SSO answer before choosing a step, so no step is shown yet.
        assertNull(top)
        AccessApiClient.ssoEnabledLiveData.value = false
        shadowOf(getMainLooper()).idle()
        assertTrue(top is SignUpStepFragment)

        // With sign-up disabled, the same redirect must go to sign-in instead.
        Branded.disableSignUp = true
        open()
        assertTrue(top is SignInStepFragment)
    }

    @Test
    fun `analytics product id comes from the free tier or the buy info while the view exists`() {
        // For the free tier the product id must be the brand's free subscription id.
        open(AuthGateFragment.newInstance(FirstStep.SIGN_IN, forFreeTier = true))
        assertEquals(Branded.freeSubscriptionId, AnalyticsClient.defaultProductId)
        open(AuthGateFragment.newInstance(FirstStep.SIGN_IN, GateFragment.BuyInfo("monthly")))
        assertEquals("monthly", AnalyticsClient.defaultProductId)
        // After closing and idling, the view is gone and the product id must be back to null.
        gate.closeGateStack()
        shadowOf(getMainLooper()).idle()
        assertNull(AnalyticsClient.defaultProductId)
    }

    @Test
    fun `a pending purchase is bought again and the gate closes, else the first step opens`() {
        // BillingStore is shared, so its record of requested skus is emptied first.
        BillingStore.requestedSkus.clear()
        preferences.unsentReceiptData = ReceiptData("store.monthly", pending = true)
        // The receipt is pending but no unsent product id is stored, so there is no retry and the
        // gate redirects to sign-up.
        open()
        assertTrue(top is SignUpStepFragment)
        preferences.unsentProductId = "monthly"
        // With the product id stored, the pending sku is bought again and the gate closes itself.
        open()
        assertEquals(listOf("store.monthly"), BillingStore.requestedSkus)
        assertFalse(gateIsOpen)

        preferences.unsentReceiptData = ReceiptData("store.monthly", pending = false)
        // A receipt that is not pending is not bought again, so the sku list still holds one
        // entry.
        open()
        assertTrue(top is SignUpStepFragment)
        assertEquals(1, BillingStore.requestedSkus.size)
    }

    @Test
    fun `step events lead to their steps`() {
        preferences.subscriptionEmail = "ann@example.com"
        open()
        // The reset-password step must receive the stored subscription email.
        send(FORGOT_PASSWORD)
        assertEquals("ann@example.com", (top as ResetPasswordFragment).email)
        // Each event replaces the top step, and the pairs run in order on one gate.
        for ((event, step) in listOf(
            "GateFragment.resetPassword" to TVResetPasswordStepFragment::class,
            "GateFragment.signInEmailPasswordRequested" to TvSignInStepFragment::class,
            "GateFragment.signInRequested" to SignInStepFragment::class,
            "GateFragment.signUpRequested" to SignUpStepFragment::class,
            REGISTERED_EMAIL to SignInPasswordStepFragment::class,
            MAGIC_LINK_REQUESTED to SignInMagicLinkStepFragment::class,
            "GateFragment.receiptAssociated" to SuccessStepFragment::class,
            "GateFragment.resumeAssociation" to ReceiptAssociationStepFragment::class
        )) {
            send(event)
            assertEquals(event, step, top!!::class)
        }
        Branded.disablePassword = true
        // With passwords disabled, a registered email must lead to the magic-link step instead of
        // the password step.
        send(REGISTERED_EMAIL)
        assertTrue(top is SignInMagicLinkStepFragment)
        // After switching to a television configuration, sign-in and sign-up requests must choose
        // the TV steps.
        setQualifiers("television")
        send("GateFragment.signInRequested")
        assertTrue(top is TvSignInStepFragment)
        send("GateFragment.signUpRequested")
        assertTrue(top is TvSignUpStepFragment)
        send(AuthGateFragment.OAUTH_TOKEN_RECEIVED)
        // The OAuth token event must lead to account setup and hide the web view layout.
        assertTrue(top is AccountSetupStepFragment)
        assertEquals(View.GONE, gate.findViewById<View>(R.id.web_view_layout)!!.visibility)
    }

    @Test
    fun `login success tells the home activity and leads to success, or to association while a receipt is unsent`() {
        open()
        // Login success must mark the user signed in and, with no receipt stored, show the success
        // step.
        send(LOGIN_SUCCESSFUL)
        assertTrue(preferences.isLoggedIn)
        assertTrue(top is SuccessStepFragment)
        // With an unsent receipt, the same event must lead to association instead.
        preferences.unsentReceiptData = ReceiptData("store.monthly", pending = false)
        send(LOGIN_SUCCESSFUL)
        assertTrue(top is ReceiptAssociationStepFragment)
    }

    @Test
    fun `all set closes the gate and posts the auth result to its caller`() {
        open()
        var result: String? = null
        // The activity is the listener's lifecycle owner, so the result is delivered while the
        // activity is started.
        activity.supportFragmentManager.setFragmentResultListener(AuthGateFragment.AUTH_RESULT, activity) { _, bundle ->
            result = bundle.getString(AuthGateFragment.AUTH_RESULT)
        }
        // allSet must post its own event name as the AUTH_RESULT value and then remove the gate.
        send("GateFragment.allSet")
        assertEquals("GateFragment.allSet", result)
        assertFalse(gateIsOpen)
    }

    @Test
    fun `nav buttons follow the events and finish later or sign out when pressed`() {
        // Signed in with a stored receipt, HomeActivity opens the gate itself at
        // RESUME_ASSOCIATION.
        preferences.isLoggedIn = true
        preferences.unsentReceiptData = ReceiptData("store.monthly", pending = false)
        open()
        val left = gate.findViewById<Button>(R.id.nav_button_left)!!
        val right = gate.findViewById<Button>(R.id.nav_button_right)!!
        send("GateFragment.associationError")
        // An association error must show only the right button, labelled with the English
        // finish-later text.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(left.visibility, right.visibility))
        assertEquals("Finish later", right.text)
        // A retry must hide both buttons.
        send("GateFragment.userRetried")
        assertEquals(listOf(View.GONE, View.GONE), listOf(left.visibility, right.visibility))
        // An account setup error must relabel the right button to sign out.
        send(AuthGateFragment.ACCOUNT_SETUP_ERROR)
        assertEquals("Sign out", right.text)
        // Sign out clears the sign-in flag and removes the gate; the idle runs the removal.
        right.performClick()
        shadowOf(getMainLooper()).idle()
        assertFalse(preferences.isLoggedIn)
        assertFalse(gateIsOpen)

        // Now signed out, the stored receipt still makes HomeActivity open the gate.
        open()
        send("GateFragment.associationError")
        gate.findViewById<Button>(R.id.nav_button_right)!!.performClick()
        shadowOf(getMainLooper()).idle()
        assertFalse(gateIsOpen)
        // Finish later must close the gate but leave the receipt stored for a later association.
        assertEquals("store.monthly", preferences.unsentReceiptData?.billingSku)
    }

    @Test
    fun `closing on the magic link step waits for the prompt to be confirmed`() {
        open()
        send(MAGIC_LINK_REQUESTED)
        // On the magic-link step this event must open the cancel prompt instead of closing the
        // gate.
        send("GateFragment.retryAssociationLater")
        assertTrue(gateIsOpen)
        // Confirming the prompt runs its callback, and the gate is gone once the looper idles.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(getMainLooper()).idle()
        assertFalse(gateIsOpen)
    }
}
