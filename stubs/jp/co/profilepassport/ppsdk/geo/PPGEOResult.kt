// Stand-in for the ProfilePassport SDK's geo event data (the SDK cannot be had): what PPGEOReceiver hands on.
package jp.co.profilepassport.ppsdk.geo

data class PPGEOResult(val geoId: String?, val geoName: String?, val geoTags: List<String>?, val geoEvent: PPGEOEvent)

/** The event: "at", "inside", "left", or another value that the SDK sends. */
data class PPGEOEvent(val value: String)
