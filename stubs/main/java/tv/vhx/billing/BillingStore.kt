// Stand-in for the app store's billing service, which can't be had here. It records the SKU of each purchase it is
// asked for and answers unpaid.
package tv.vhx.billing

import android.app.Activity
import io.reactivex.Single

object BillingStore {
    val requestedSkus = mutableListOf<String>()

    fun purchase(activity: Activity, sku: String): Single<Boolean> {
        requestedSkus += sku
        return Single.just(false)
    }
}
