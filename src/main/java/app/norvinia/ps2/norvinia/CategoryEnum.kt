package app.norvinia.ps2.norvinia

/** Lists the Home tab shows by itself; server categories with these slugs are not listed again. */
enum class CategoryEnum(val slug: String) {
    POPULAR("popular"),
    RECOMMENDED("recommended"),
    RECENTLY_ADDED("recently-added"),
}
