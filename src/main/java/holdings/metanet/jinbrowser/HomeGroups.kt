package holdings.metanet.jinbrowser

import holdings.metanet.jinbrowser.HomeReleases.Action
import holdings.metanet.jinbrowser.HomeReleases.Release

/**
 * Classify and section the home-tab app list into its natural families.
 *
 * Pure + registry-agnostic: each Release carries its own identity (id / pkg /
 * platform) so classification is data-driven from the list itself.
 */
object HomeGroups {

    /**
     * Declaration order is display order: sections() walks entries in this order and ordered()
     * sorts by ordinal, so reordering constants reorders the home tab.
     */
    enum class Group(val label: String) {
        CORE("Core"),
        SOCIAL("Social"),
        WORK("Work"),
        MONEY("Money"),
        FOREST("Forestry / Logging / Mill"),
        OTHER("Other"),
    }

    private val CORE_IDS = setOf(
        "jin-browser-android", "jin-shell-android", "jin-agents-android",
        "jin-capsa-android", "jin-search-android", "jin-stack-android",
    )
    private val SOCIAL_IDS = setOf("jin-social-android", "jin-messenger-android", "jin-mail-android")
    private val WORK_IDS = setOf(
        "jin-dashedge-android", "jin-school-android",
        "jin-hive-node-android", "jin-code-android", "jin-foundations-android", "jin-design-android",
        "jin-shop-android",
    )
    private val MONEY_IDS = setOf("jin-finances-android", "jin-pos-android")
    // Rides in the forest family classify via these patterns rather than a
    // fixed enumeration, so a new ride matching them lands in FOREST.
    private val FOREST_PKG = Regex("^holdings\\.metanet\\.(forestry|logging|mill)\\.[a-z]+$")
    private val FOREST_ID = Regex("^jin-(forestry|logging|mill)-[a-z-]+$")

    /**
     * Android rides get real families. Non-android releases are surfaced as
     * their own `OTHER` section rather than dropped.
     */
    fun groupOf(r: Release): Group = when {
        // Anything that is not an android release collects into OTHER.
        r.platform != "android" -> Group.OTHER
        // First match wins, so an id listed in two sets lands in the earlier group, and listed ids
        // never reach the forest patterns.
        r.id in CORE_IDS -> Group.CORE
        r.id in SOCIAL_IDS -> Group.SOCIAL
        r.id in WORK_IDS -> Group.WORK
        r.id in MONEY_IDS -> Group.MONEY
        // Either test suffices. "jin-mill-yard-android" matches by id; a pkg needs exactly one
        // lowercase segment after the family, so "holdings.metanet.mill.saw" matches but
        // "holdings.metanet.mill.saw2" does not.
        FOREST_ID.matches(r.id) || FOREST_PKG.matches(r.pkg) -> Group.FOREST
        else -> Group.OTHER
    }

    /**
     * sortedBy is stable, so releases keep their input order within a group.
     */
    fun ordered(rs: List<Release>): List<Release> = rs.sortedBy { groupOf(it).ordinal }

    data class Section(val group: Group, val items: List<Release>, val badge: String)

    /** Non-empty groups in display order, each with its action badge. */
    fun sections(rs: List<Release>, actionOf: (Release) -> Action): List<Section> =
        Group.entries.mapNotNull { g ->
            val items = rs.filter { groupOf(it) == g }
            /**
             * Empty groups are dropped, so no section has zero items and an empty list yields no
             * sections.
             */
            if (items.isEmpty()) null
            else Section(g, items, badge(items.map(actionOf)))
        }

    /** "1 to install, 2 to update" — the per-group roll-up of actions. */
    fun badge(actions: List<Action>): String {
        val install = actions.count { it == Action.INSTALL_HERE }
        // Both update kinds fold into one count: [INSTALL_HERE, UPDATE_APP, UPDATE_HERE] gives "1
        // to install, 2 to update".
        val update = actions.count { it == Action.UPDATE_APP || it == Action.UPDATE_HERE }
        val mismatch = actions.count { it == Action.NOT_JIN_SIGNED || it == Action.PKG_MISMATCH }
        val prep = actions.count { it == Action.NOT_AVAILABLE } // roll-out in flight, not user-actionable
        val parts = listOfNotNull(
            if (install > 0) "$install to install" else null,
            if (update > 0) "$update to update" else null,
            // unsigned or mismatched rides are flagged for attention
            if (mismatch > 0) "$mismatch need${if (mismatch == 1) "s" else ""} attention" else null,
            if (prep > 0) "$prep rolling out" else null,
        )
        // Also reached when the list is empty or holds only uncounted actions.
        return if (parts.isEmpty()) "all current" else parts.joinToString(", ")
    }

    /** Compact section-header line: `▸ Money (2) · 1 to update`. */
    fun header(s: Section, expanded: Boolean): String =
        "${if (expanded) "▾" else "▸"} ${s.group.label} (${s.items.size}) · ${s.badge}"
}
