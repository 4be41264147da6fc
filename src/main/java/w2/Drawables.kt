package w2

import jp.co.quarotia.R

/** Drawable ids that the code reads. */
object Drawables {
    val push_ico = R.drawable.push_ico
}
