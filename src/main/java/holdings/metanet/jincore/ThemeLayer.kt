package holdings.metanet.jincore

/** Parts of the look that can follow the theme or pick their own. */
enum class ThemeLayer(val label: String) {
    COLORS("Colours"),
    SCENERY("Scenery"),
}
