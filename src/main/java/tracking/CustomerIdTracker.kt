package tracking

import c6.GrowthPushManager

/** The customer id as the user's Growth Push tag. */
object CustomerIdTracker {
    fun setCustomerId(customerId: String) = GrowthPushManager.instance().setTag("CustomerId", customerId)
}
