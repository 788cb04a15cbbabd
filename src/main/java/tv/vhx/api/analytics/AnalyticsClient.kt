/*
 * Holds one process-wide analytics setting that other code assigns and clears.
 */
package tv.vhx.api.analytics

object AnalyticsClient {
    /** The product that analytics events are reported for when they name none. */
    var defaultProductId: String? = null
}
