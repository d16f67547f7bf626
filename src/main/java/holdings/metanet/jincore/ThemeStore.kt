package holdings.metanet.jincore

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import java.util.Calendar

/** The theme choice and installed design packs, kept in this app's prefs. */
object ThemeStore {

    /** The browser's settings prefs, where the day/night schedule (`sched_*`) is kept. */
    const val BROWSER_PREFS = "browser"

    /** The id scheme that schedule picks are written in. */
    const val SCHEDULE_VERSION = 1

    private const val PREFS = "jin_theme"

    fun choice(ctx: Context): ThemeChoice = ThemeChoice.parse(prefs(ctx).getString("choice", null) ?: "")

    fun set(ctx: Context, choice: ThemeChoice) {
        prefs(ctx).edit().putString("choice", choice.toJson()).apply()
    }

    /** A null id makes the layer follow the theme again. */
    fun setLayer(ctx: Context, layer: ThemeLayer, id: String?) {
        val c = choice(ctx)
        set(ctx, c.copy(layers = if (id == null) c.layers - layer else c.layers + (layer to id)))
    }

    fun installedPacks(ctx: Context): List<JSONObject> {
        val a = JSONArray(prefs(ctx).getString("packs", null) ?: "[]")
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    }

    /** Adds or replaces (by id) one pack object or an array of them. Null on success, else why not. */
    fun addPack(ctx: Context, raw: String): String? {
        val parsed = try { JSONTokener(raw).nextValue() } catch (e: JSONException) { return "not a design pack" }
        val packs = when (parsed) {
            is JSONObject -> listOf(parsed)
            is JSONArray -> (0 until parsed.length()).map { parsed.optJSONObject(it) ?: return "not a design pack" }
            else -> return "not a design pack"
        }
        if (packs.isEmpty()) return "no design packs"
        if (packs.any { it.optString("id").isBlank() || it.optString("name").isBlank() }) return "a design pack needs an id and a name"
        val ids = packs.map { it.optString("id") }
        val kept = installedPacks(ctx).filter { it.optString("id") !in ids }
        prefs(ctx).edit().putString("packs", JSONArray(kept + packs).toString()).apply()
        return null
    }

    /** The schedule id scheme in force; stored beside a fresh schedule pick. */
    @Suppress("UNUSED_PARAMETER")
    fun scheduleMigrated(p: SharedPreferences): Int = SCHEDULE_VERSION

    /** Re-applies the effective theme colour (the schedule's, when it is on) to the window. */
    fun retint(activity: Activity) {
        val p = activity.getSharedPreferences(BROWSER_PREFS, Context.MODE_PRIVATE)
        val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        val id = if (p.getBoolean("sched_enabled", false)) scheduled(p, now) else choice(activity).theme
        val bg = ThemeCatalog.theme(id).bg
        activity.window.decorView.setBackgroundColor(bg)
        @Suppress("DEPRECATION")
        activity.window.statusBarColor = bg
        @Suppress("DEPRECATION")
        activity.window.navigationBarColor = bg
    }

    /** The day pack from sched_day_min up to sched_night_min (across midnight too), else the night pack. */
    internal fun scheduled(p: SharedPreferences, minute: Int): String? {
        val day = p.getInt("sched_day_min", 420)
        val night = p.getInt("sched_night_min", 21 * 60)
        val isDay = if (day <= night) minute in day until night else minute >= day || minute < night
        return if (isDay) p.getString("sched_day", "porcelain") else p.getString("sched_night", "jin")
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
