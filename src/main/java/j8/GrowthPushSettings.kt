/*
 * Reports whether the growth_push_enabled app setting is on.
 */
package j8

import jp.co.quarotia.QuarotiaFlutterApplication

object GrowthPushSettings {
    fun isEnabled() = QuarotiaFlutterApplication.isSettingOn("growth_push_enabled")
}
