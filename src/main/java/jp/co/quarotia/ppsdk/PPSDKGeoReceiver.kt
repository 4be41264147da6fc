/*
 * Receives geo events from the PPSDK library and only logs them (ID, name, tags, then the event
 * kind), returning true on every path.
 */
package jp.co.quarotia.ppsdk

import android.content.Context
import android.util.Log
import jp.co.profilepassport.ppsdk.geo.PPGEOReceiver
import jp.co.profilepassport.ppsdk.geo.PPGEOResult

/**
 * --< 概要 >--
 * PPSDK(ジオ)用のレシーバーです
 */
class PPSDKGeoReceiver : PPGEOReceiver() {

    /**
     * --< 概要 >--
     *  ジオが通知された際に呼ばれるメソッド。
     */
    override fun onGeoEvent(context: Context?, geoInfo: PPGEOResult): Boolean {

        Log.d(TAG, "ジオ検知(ジオID): " + geoInfo.geoId)
        Log.d(TAG, "ジオ検知(ジオ名): " + geoInfo.geoName)
        Log.d(TAG, "ジオ検知(ジオタグ情報): " + geoInfo.geoTags)

        // Compares the event's string value; only at, inside and left get a log line, and any
        // other value returns at once.
        when (geoInfo.geoEvent.value) {
            "at" -> Log.d(TAG, "ジオ検知(ジオイベント:at)")
            "inside" -> Log.d(TAG, "ジオ検知(ジオイベント:inside)")
            "left" -> Log.d(TAG, "ジオ検知(ジオイベント:left)")
            else -> return true
        }

        return true
    }

    /**
     * --< 概要 >--
     *  static 値参照用アクセス
     */

    companion object GeoReceiverCompanion {
        //ログタグ
        const val TAG = "PPSDKGeoEvent"
    }
}
