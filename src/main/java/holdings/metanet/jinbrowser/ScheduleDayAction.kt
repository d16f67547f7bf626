package holdings.metanet.jinbrowser

import android.content.SharedPreferences

/** Day-theme pick: stores it, re-applies the schedule and redraws. */
internal class ScheduleDayAction(
    private val p: SharedPreferences,
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(id: String) {
        // apply() updates the in-memory prefs at once, so the re-applied schedule can read this
        // pick.
        p.edit().putString("sched_day", id).apply()
        activity.applyThemeSchedule(); activity.rerender()
    }
}
