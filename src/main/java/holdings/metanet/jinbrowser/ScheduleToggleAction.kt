package holdings.metanet.jinbrowser

import android.content.SharedPreferences

/** The master switch: flips the theme schedule, re-applies it and relaunches the themes
 * screen so it is rebuilt from the stored state. */
internal class ScheduleToggleAction(
    private val p: SharedPreferences,
    private val on: Boolean,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        // Stores the opposite of on, the state this screen was built with.
        p.edit().putBoolean("sched_enabled", !on).apply()
        // The screen is relaunched rather than redrawn, so it is rebuilt from the new stored
        // state.
        activity.applyThemeSchedule(); activity.relaunchThemes()
    }
}
