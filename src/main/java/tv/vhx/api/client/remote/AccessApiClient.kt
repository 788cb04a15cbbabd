/*
 * Fetches the site's SSO flag with one asynchronous GET to the access API and publishes it through
 * a LiveData that starts empty. Failures and non-success responses post nothing, so the LiveData
 * keeps whatever value it had.
 */
package tv.vhx.api.client.remote

import androidx.lifecycle.MutableLiveData
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import tv.vhx.VHXApplication

object AccessApiClient {

    private val client = OkHttpClient()

    /** Whether the site signs users in through SSO; null until the access API has answered. */
    val ssoEnabledLiveData = MutableLiveData<Boolean?>()

    /** Asks the site's access API for its SSO flag, which then fills [ssoEnabledLiveData]. */
    fun fetchSsoEnabled() {
        // The stored base URL must end with a slash, because "access" is appended directly: a base
        // ending in /api/ gives /api/access.
        val request = Request.Builder().url(VHXApplication.preferences.accessApiUrl + "access").build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = Unit

            override fun onResponse(call: Call, response: Response) = response.use {
                // postValue is needed because this callback runs on an OkHttp worker thread; a
                // body without sso_enabled makes getBoolean throw.
                if (it.isSuccessful) ssoEnabledLiveData.postValue(JSONObject(it.body!!.string()).getBoolean("sso_enabled"))
            }
        })
    }
}
