/*
 * Keeps settings and sign-in state in a private SharedPreferences file and exposes each entry as a
 * property. A get reads the file each time, and a set writes through an edit that is applied
 * asynchronously. The unsent receipt is stored as two keys, a sku and a pending flag, and rebuilt
 * from them on read.
 */
package tv.vhx

import android.content.Context
import androidx.core.content.edit

/**
 * The app's stored settings and state.
 */
class Preferences(private val context: Context) {

    private val prefs = context.getSharedPreferences("vhx", Context.MODE_PRIVATE)

    /** The base URL of the site's access API. */
    var accessApiUrl: String
        get() = prefs.getString("accessApiUrl", null) ?: context.getString(R.string.access_api_url)
        set(value) = prefs.edit { putString("accessApiUrl", value) }

    /**
     * Null until set; storing null through putString removes the key.
     */
    var subscriptionEmail: String?
        get() = prefs.getString("subscriptionEmail", null)
        set(value) = prefs.edit { putString("subscriptionEmail", value) }

    var isLoggedIn: Boolean
        get() = prefs.getBoolean("isLoggedIn", false)
        set(value) = prefs.edit { putBoolean("isLoggedIn", value) }

    /** The site's product of a store purchase not yet associated with the account. */
    var unsentProductId: String?
        get() = prefs.getString("unsentProductId", null)
        set(value) = prefs.edit { putString("unsentProductId", value) }

    /** The store receipt not yet associated with the account. */
    var unsentReceiptData: ReceiptData?
        get() = prefs.getString("unsentReceiptSku", null)?.let {
            // Only the sku decides whether a receipt exists; the pending flag reads as false when
            // its key is missing.
            ReceiptData(it, prefs.getBoolean("unsentReceiptPending", false))
        }
        set(value) = prefs.edit {
            putString("unsentReceiptSku", value?.billingSku)
            // Writing null removes the sku key and stores false here, so a cleared receipt reads
            // back as null.
            putBoolean("unsentReceiptPending", value?.isPending() == true)
        }

    class ReceiptData(val billingSku: String, private val pending: Boolean) {
        fun isPending() = pending
    }
}
