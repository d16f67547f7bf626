package holdings.metanet.jinbrowser

/** InstallQueue — "Install/Update all", run one after another.
 *  The module is Android-free: the caller supplies the per-release step and the landed-check;
 *  cancellation is cooperative and checked between steps. The first install of an app is
 *  confirmed by Android itself; the queue cannot skip that and only waits for it. */
object InstallQueue {

  enum class Mode { INSTALL, UPDATE }

  /** The Android apps whose action matches the mode, in HomeGroups order, without the browser
   *  itself, unavailable releases, non-app targets or duplicates. */
  fun plan(
    releases: List<HomeReleases.Release>,
    actionOf: (HomeReleases.Release) -> HomeReleases.Action,
    mode: Mode,
  ): List<HomeReleases.Release> {
    val want = if (mode == Mode.INSTALL) HomeReleases.Action.INSTALL_HERE else HomeReleases.Action.UPDATE_APP
    val seen = HashSet<String>()
    // Filter order matters: seen.add runs only after every other check passes, so the first
    // qualifying release with an id wins and an earlier excluded duplicate does not block it.
    return HomeGroups.ordered(releases).filter { r ->
      r.platform == "android" &&
        !HomeReleases.unavailable(r) &&
        r.id != HomeReleases.BROWSER_ID &&
        (HomeReleases.resolve(r) as? HomeReleases.Resolved.App) != null &&
        actionOf(r) == want &&
        seen.add(r.id)
    }
  }

  /** Updates first, then installs. */
  fun planAll(
    releases: List<HomeReleases.Release>,
    actionOf: (HomeReleases.Release) -> HomeReleases.Action,
  ): List<HomeReleases.Release> = plan(releases, actionOf, Mode.UPDATE) + plan(releases, actionOf, Mode.INSTALL)

  /** Jin Browser's own line in the confirmation dialog. */
  const val SELF_UPDATE_NOTE =
    "Updates itself; Android may ask you to confirm."

  /** Android shows the first install of each app to the user; updates of an app Jin Browser
   *  installed may go through without asking. */
  const val ANDROID_ASKS =
    "Android will ask you to confirm each first install. It cannot be skipped from here. " +
      "Updates of an app Jin Browser installed itself may go through without asking."

  sealed class Outcome {
    object Ok : Outcome()
    data class Failed(val why: String, val retryable: Boolean = true, val stopQueue: Boolean = false) : Outcome()
  }

  data class Result(
    val done: List<HomeReleases.Release>,     // landed
    val stoppedAt: HomeReleases.Release?,     // the release that stopped the queue (null = ran to the end)
    val reason: String?,
    val cancelled: Boolean,
    val notStarted: List<HomeReleases.Release>,
    /** Failed after the one retry and skipped — each with its reason. */
    val skipped: List<Pair<HomeReleases.Release, String>> = emptyList(),
  ) {
    /**
     * Skipped apps do not make a run incomplete; only a stop or a cancel does.
     */
    val complete: Boolean get() = stoppedAt == null && !cancelled
  }

  /** Run the queue. Finished apps stay Done. If an app fails after its one retry, the queue skips it
   *  and carries on with the rest. Only two things stop the whole batch: cancellation, and a failure
   *  that asks to stop the queue. */
  fun run(
    plan: List<HomeReleases.Release>,
    cancelled: () -> Boolean,
    step: (HomeReleases.Release) -> Outcome,
  ): Result {
    val done = ArrayList<HomeReleases.Release>()
    val skipped = ArrayList<Pair<HomeReleases.Release, String>>()
    // Cancel is checked before each step; notStarted then includes the current release, since it
    // never ran.
    plan.forEachIndexed { i, r ->
      if (cancelled()) return Result(done, null, "Cancelled.", true, plan.drop(i), skipped)
      var outcome = step(r)
      // One retry for retryable failures only, and never when asked to stop the queue.
      if (outcome is Outcome.Failed && !outcome.stopQueue) {
        // A cancel during the first attempt prevents the retry, and the app is reported as not
        // started rather than skipped.
        if (cancelled()) return Result(done, null, "Cancelled.", true, plan.drop(i), skipped)
        // A non-retryable failure falls through to a skip with no second step.
        if (outcome.retryable) outcome = step(r)
      }
      // On stopQueue the failing release becomes stoppedAt and is neither done nor skipped, so
      // notStarted begins after it (drop(i + 1)).
      when (outcome) {
        is Outcome.Ok -> done.add(r)
        is Outcome.Failed -> when {
          // A failure that stops the queue ends the whole run.
          outcome.stopQueue -> return Result(done, r, outcome.why, false, plan.drop(i + 1), skipped)
          // Otherwise skip just this app and carry on with the rest.
          else -> {
            // The user may have stopped the queue during the attempts; don't turn that into a skip.
            if (cancelled()) return Result(done, null, "Cancelled.", true, plan.drop(i), skipped)
            skipped.add(r to outcome.why)
          }
        }
      }
    }
    // Ran to the end: nothing is left unstarted, though some apps may have been skipped.
    return Result(done, null, null, false, emptyList(), skipped)
  }

  /** Wait for the installer to land, bounded: polls `landed` until it is true, and gives up on
   *  cancel or after the timeout (about 3 minutes by default). */
  fun awaitLanded(
    landed: () -> Boolean,
    cancelled: () -> Boolean,
    now: () -> Long,
    sleep: (Long) -> Unit,
    timeoutMs: Long = 180_000,
    pollMs: Long = 1_500,
  ): Boolean {
    // The deadline is fixed once. With now() = 1_000 and the defaults it is 181_000, which allows
    // at most about 120 sleeps of 1_500 ms.
    val deadline = now() + timeoutMs
    while (true) {
      // landed is checked before cancel and timeout, so an install that lands at the last moment
      // still counts, and a zero timeout still checks once.
      if (landed()) return true
      if (cancelled() || now() >= deadline) return false
      sleep(pollMs)
    }
  }

  fun summary(plan: List<HomeReleases.Release>, mode: Mode): String {
    val verb = if (mode == Mode.INSTALL) "install" else "update"
    val list = plan.mapIndexed { i, r -> "${i + 1}. ${r.name} ${r.version}" }.joinToString("\n")
    // A failed app is retried once and then skipped; only a stopping failure or a cancel stops everything.
    return "Jin Browser will $verb ${plan.size} app${if (plan.size == 1) "" else "s"}, one after another:\n\n" +
      "$list\n\nEach file is checked first (court signature, sha256, Jin signing key, package). " + ANDROID_ASKS +
      " If an app fails it is tried once more; if it still fails it is skipped, named at the end, " +
      "and the rest carry on. It stops at once only if the court's list fails a safety check, or if you cancel."
  }

  /** Title for the confirmation dialog / completion toast. */
  fun title(plan: List<HomeReleases.Release>, mode: Mode): String =
    (if (mode == Mode.INSTALL) "Install all" else "Update all") + " (${plan.size})"

  /** The confirmation text for a browser update together with the apps to update and install. */
  fun browserFlowSummary(browserVersion: String, updates: List<HomeReleases.Release>, installs: List<HomeReleases.Release>): String {
    val b = StringBuilder()
    b.append("Jin Browser $browserVersion is available. $SELF_UPDATE_NOTE\n\n")
    if (updates.isNotEmpty()) b.append("Apps to update first:\n").append(updates.joinToString("\n") { "• ${it.name} ${it.version}" }).append("\n\n")
    if (installs.isNotEmpty()) b.append("Apps to install:\n").append(installs.joinToString("\n") { "• ${it.name} ${it.version}" }).append("\n\n")
    // With nothing to update or install only the browser is mentioned; otherwise the browser goes
    // last.
    if (updates.isEmpty() && installs.isEmpty()) b.append("No other apps need anything. ") else b.append("One after another, then the browser last. ")
    b.append("Each file is checked first (court signature, sha256, Jin signing key, package). ")
      .append("Android will ask you to confirm each first install; it cannot be skipped from here.")
      .append(" If an app fails it is tried once more; if it still fails, or is not confirmed within 3 minutes, it is skipped, named at the end, ")
      .append("and the rest — including the browser update — still go ahead. The browser is not updated only if the court's list fails a safety check, or if you press Stop.")
    return b.toString()
  }

  fun finalMessage(r: Result): String {
    // Names each skipped app with its reason.
    val skip = when {
      r.skipped.isEmpty() -> ""
      else -> " Skipped: " + r.skipped.joinToString("; ") { "${it.first.name} (${it.second})" } +
        " — not installed. Tap Install all or Update all again to try them again."
    }
    return when {
      // Order matters: complete is tested before cancelled, and the last branch is a stopQueue
      // stop, the only case where stoppedAt is set.
      r.complete && r.skipped.isEmpty() -> "All ${r.done.size} done."
      r.complete -> "${r.done.size} done.$skip"
      r.cancelled -> "Stopped. ${r.done.size} done, ${r.notStarted.size} not started.$skip"
      else -> "Stopped at ${r.stoppedAt?.name}: ${r.reason}. ${r.done.size} done, ${r.notStarted.size} not started.$skip"
    }
  }
}
