/*
 * Starts the SSO lookup on every creation, then picks the gate's first step from stored state. A
 * stored unsent receipt wins over a missing sign-in, so a signed-in user with an unsent receipt
 * still resumes the association. The gate is added only on a fresh start, because after a
 * recreation the fragment manager restores it.
 */
package tv.vhx

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.commit
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.AuthGateFragment.FirstStep

/**
 * The launcher: it asks the site whether SSO is on and opens the auth gate while an unsent receipt is stored or no
 * user is signed in.
 */
class HomeActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AccessApiClient.fetchSsoEnabled()

        val firstStep = when {
            VHXApplication.preferences.unsentReceiptData != null -> FirstStep.RESUME_ASSOCIATION
            !VHXApplication.preferences.isLoggedIn -> FirstStep.SIGN_UP
            else -> null
        }
        if (savedInstanceState == null && firstStep != null) {
            supportFragmentManager.commit { add(android.R.id.content, AuthGateFragment.newInstance(firstStep)) }
        }
    }

    /** Records that a user is signed in. */
    fun onSignInCompleted() {
        VHXApplication.preferences.isLoggedIn = true
    }
}
