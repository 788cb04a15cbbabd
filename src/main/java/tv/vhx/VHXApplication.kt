/*
 * Publishes the application and its Preferences as static singletons at process start; reading
 * either before onCreate throws, since both are lateinit.
 */
package tv.vhx

import android.app.Application

class VHXApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        preferences = Preferences(this)
    }

    companion object {
        lateinit var instance: VHXApplication
            private set
        lateinit var preferences: Preferences
            private set
    }
}
