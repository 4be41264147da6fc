package w2

import jp.co.quarotia.R

/** String ids that the code reads. */
object Strings {
    val repro_push_deeplink_xxx = R.string.repro_push_deeplink_xxx
}
