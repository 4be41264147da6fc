package g8

/** How PushReceiver rewrites a push's extras: not at all, or as a dummy Repro deep-link push. */
enum class ConvertMode {
    NoConvert,
    ModeReproDummyDeepLink,
}
