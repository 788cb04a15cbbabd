/*
 * Holds brand switches as mutable values shared across the whole process.
 */
package tv.vhx.util

/**
 * The brand's settings.
 */
object Branded {
    var freeSubscriptionId: String = "free"
    var disableSignUp: Boolean = false
    var disablePassword: Boolean = false
}
