// Stand-in for the ProfilePassport SDK's geo receiver (the SDK cannot be had): the SDK sends each geo event
// as an ordered broadcast (ACTION_GEO_EVENT, extras EXTRA_*); this receiver turns it into a PPGEOResult,
// calls the app's onGeoEvent and answers its Boolean as the result code (RESULT_OK for true).
package jp.co.profilepassport.ppsdk.geo

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class PPGEOReceiver : BroadcastReceiver() {

    abstract fun onGeoEvent(context: Context?, geoInfo: PPGEOResult): Boolean

    override fun onReceive(context: Context?, intent: Intent) {
        val geoInfo = PPGEOResult(
            intent.getStringExtra(EXTRA_ID), intent.getStringExtra(EXTRA_NAME),
            intent.getStringArrayListExtra(EXTRA_TAGS), PPGEOEvent(intent.getStringExtra(EXTRA_EVENT).orEmpty())
        )
        resultCode = if (onGeoEvent(context, geoInfo)) Activity.RESULT_OK else Activity.RESULT_CANCELED
    }

    companion object {
        const val ACTION_GEO_EVENT = "jp.co.profilepassport.ppsdk.action.GEO_EVENT"
        const val EXTRA_ID = "geo_id"
        const val EXTRA_NAME = "geo_name"
        const val EXTRA_TAGS = "geo_tags"
        const val EXTRA_EVENT = "geo_event"
    }
}
