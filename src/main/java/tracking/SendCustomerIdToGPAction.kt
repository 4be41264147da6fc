package tracking

import c6.GrowthPushManager

/** Sends the customer id and the user's profile to Growth Push. */
object SendCustomerIdToGPAction {

    fun send(customerId: String, profiles: Map<String, String>?) {
        CustomerIdTracker.setCustomerId(customerId)
        CustomerIdReporter.report(customerId)
        profiles?.let { applyProfiles(it) }
    }

    /** Each profile entry becomes a tag of the user. */
    fun applyProfiles(profiles: Map<String, String>) =
        profiles.forEach { (name, value) -> GrowthPushManager.instance().setTag(name, value) }
}
