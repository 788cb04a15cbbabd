/*
 * Runs the launcher under Robolectric against a local mock server and checks the whole start path.
 * HomeActivity must request the SSO flag and add the auth gate for a signed-out user, and the gate
 * must then show the sign-up step once the flag arrives.
 */
package tv.vhx

import android.os.Looper.getMainLooper
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.subscription.stepviews.signup.SignUpStepFragment

/** The app's start: its launcher activity, with the access API answered from this machine. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun `launcher asks the access API for the SSO flag and opens the gate at sign-up`() = MockWebServer().use { server ->
        server.enqueue(MockResponse().setBody("""{"sso_enabled": false}"""))
        // The LiveData is a process-wide singleton, so it is reset to null, its state before any
        // answer arrives.
        AccessApiClient.ssoEnabledLiveData.value = null
        // server.url("/") ends in a slash, so appending access gives the path /access checked
        // below.
        VHXApplication.preferences.accessApiUrl = server.url("/").toString()

        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Waits up to 5 seconds; if no request came, the path is null and the comparison fails.
        assertEquals("/access", server.takeRequest(5, SECONDS)?.path)
        val gate = activity.supportFragmentManager.fragments.single() as AuthGateFragment
        // Polls up to 50 times, 100 ms apart, idling the main looper so the posted flag and the
        // step commit can run.
        for (i in 1..50) {
            if (gate.findTopStepFragment() != null) break
            Thread.sleep(100)
            shadowOf(getMainLooper()).idle()
        }
        assertTrue(gate.findTopStepFragment() is SignUpStepFragment)
        println("Started: the gate shows ${gate.findTopStepFragment()!!::class.simpleName}")
    }
}
