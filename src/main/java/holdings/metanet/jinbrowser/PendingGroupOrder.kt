package holdings.metanet.jinbrowser

/** Pending-first ordering: sections whose group is pending sort above the
 *  rest. */
internal class PendingGroupOrder(
  private val pendingGroups: Set<HomeGroups.Group>,
) : Comparator<HomeGroups.Section> {
    /**
     * Pending maps to 0 and sorts first; same-class sections compare equal.
     */
    override fun compare(a: HomeGroups.Section, b: HomeGroups.Section): Int {
        return compareValues(
          if (a.group in pendingGroups) 0 else 1,
          if (b.group in pendingGroups) 0 else 1,
        )
    }
}
