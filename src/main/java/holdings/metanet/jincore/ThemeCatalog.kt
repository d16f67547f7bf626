package holdings.metanet.jincore

/** The built-in themes; [bg] is the window and system-bar colour. */
object ThemeCatalog {

    data class Theme(val id: String, val name: String, val bg: Int)

    private val THEMES = listOf(
        Theme("jin", "Jin Court", 0xFF1C0F0D.toInt()),
        Theme("porcelain", "Porcelain", 0xFFF4F1EA.toInt()),
        Theme("garden", "Garden", 0xFF1F3A2A.toInt()),
        Theme("observatory", "Star Observatory", 0xFF0B1026.toInt()),
        Theme("minimal", "Minimal Dark", 0xFF121212.toInt()),
    )

    fun all(): List<Theme> = THEMES

    /** Unknown or null ids give the Jin Court theme. */
    fun theme(id: String?): Theme = THEMES.firstOrNull { it.id == id } ?: THEMES[0]
}
