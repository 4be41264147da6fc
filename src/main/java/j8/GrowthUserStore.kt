package j8

import c6.GrowthPushManager

/** The Growth Push user: their push token and user id, handed to Growth Push. */
object GrowthUserStore {
    fun setFcmToken(token: String) {
        GrowthPushManager.instance().token = token
    }

    fun setUserId(userId: String) {
        GrowthPushManager.instance().userId = userId
    }
}
