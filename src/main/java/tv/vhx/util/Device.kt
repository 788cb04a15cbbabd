/*
 * Tells a television from any other device by the UI mode type of the application's current
 * configuration, read anew on each call.
 */
package tv.vhx.util

import android.content.res.Configuration
import tv.vhx.VHXApplication

object Device {

    enum class Type { PHONE, TV }

    /** [Type.TV] on a television UI mode. */
    val type: Type
        get() {
            val uiMode = VHXApplication.instance.resources.configuration.uiMode
            // The mask keeps only the type bits, so the night-mode bits in uiMode do not change
            // the result.
            return if (uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION) Type.TV else Type.PHONE
        }

    fun isTv() = type == Type.TV
}
