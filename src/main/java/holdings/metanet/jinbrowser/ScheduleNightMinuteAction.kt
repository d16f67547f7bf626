package holdings.metanet.jinbrowser

import android.content.SharedPreferences

/** Night start-time picker result: stores it and re-applies the schedule. */
internal class ScheduleNightMinuteAction(
    private val p: SharedPreferences,
    private val activity: MainActivity,
) : (Int) -> Unit {
    override fun invoke(minute: Int) {
        // Unlike the theme pick, this re-applies the schedule without redrawing.
        p.edit().putInt("sched_night_min", minute).apply()
        activity.applyThemeSchedule()
    }
}
