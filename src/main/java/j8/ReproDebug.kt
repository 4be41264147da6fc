package j8

import jp.co.quarotia.QuarotiaFlutterApplication

/** Repro's debug switch: dummy deep-link pushes (setting repro_dummy_insert). */
class ReproDebug private constructor() {
    fun isDummyInsertEnabled() = QuarotiaFlutterApplication.isSettingOn("repro_dummy_insert")

    companion object {
        val instance = ReproDebug()
    }
}
