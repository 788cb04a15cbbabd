/*
 * Starts a store purchase of a sku from an activity and returns its outcome as a single value.
 */
package tv.vhx.billing

import android.app.Activity
import io.reactivex.Single

object BillingViewModel {

    /**
     * Buys [billingSku] in the store for the site's product [productId].
     * @return a [Single] telling whether the purchase was paid
     */
    fun buy(activity: Activity, billingSku: String, productId: String): Single<Boolean> =
        BillingStore.purchase(activity, billingSku)
}
