package manager

/** The kinds of items whose read ids are kept. */
enum class ReadIdType(val key: String) {
    Campaign("campaign"),
    Announcement("announcement"),
}
