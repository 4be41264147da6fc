package tracking

import c6.GrowthPushManager

/** Reports the customer id to Growth Push as an event. */
object CustomerIdReporter {
    fun report(customerId: String) = GrowthPushManager.instance().trackEvent("CustomerId", customerId)
}
