package holdings.metanet.jinbrowser

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Android network gate for [WebGather] -- the DEFAULT-OFF gate in front of web gathering.
 *
 * Gate order, all of which must pass for [webGatherAllowed] to return true:
 *   1. The OPT-IN switch ([KEY_ENABLED]) is on. Default OFF.
 *   2. If WI-FI-ONLY is on (default ON), the ACTIVE network must carry TRANSPORT_WIFI.
 *   3. If the active network is metered, gathering is allowed ONLY when the user has also
 *      explicitly permitted metered use ([KEY_ALLOW_METERED], default OFF).
 *
 * This is policy only; the fetch itself lives elsewhere.
 */
class WebGatherAndroid(ctx: Context) : WebGather.NetworkGate {

    /**
     * Holding the application context rather than the one passed in keeps an Activity from being
     * retained for this object's lifetime.
     */
    private val appCtx = ctx.applicationContext
    private val prefs: SharedPreferences =
        appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    companion object {
        // The file name and keys are persisted. Renaming any of them drops stored choices back to
        // their defaults.
        private const val PREFS = "jin_web_gather"
        // Opt-in switch -- default OFF.
        private const val KEY_ENABLED = "web_gather_enabled"
        // Wi-Fi-only switch -- default ON. When true, a gather proceeds only on a Wi-Fi network.
        private const val KEY_WIFI_ONLY = "web_gather_wifi_only"
        // Metered-allowed switch -- default OFF. Metered use needs its own explicit consent on
        // top of the master opt-in.
        private const val KEY_ALLOW_METERED = "web_gather_allow_metered"

        // These accessors repeat the gate's defaults (off, on, off). Change a default in both
        // places, or settings and gate will disagree.
        fun isEnabled(ctx: Context): Boolean =
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false)

        fun setEnabled(ctx: Context, v: Boolean) {
            // apply() writes to disk asynchronously, but later reads see the new value at once.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, v).apply()
        }

        fun isWifiOnly(ctx: Context): Boolean =
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_WIFI_ONLY, true)

        fun setWifiOnly(ctx: Context, v: Boolean) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_WIFI_ONLY, v).apply()
        }

        fun isAllowMetered(ctx: Context): Boolean =
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ALLOW_METERED, false)

        fun setAllowMetered(ctx: Context, v: Boolean) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ALLOW_METERED, v).apply()
        }
    }

    override fun webGatherAllowed(): Boolean {
        // Gate 1: the master opt-in. Off by default.
        if (!prefs.getBoolean(KEY_ENABLED, false)) return false
        return try {
            // A failed cast or service lookup lands in the catch below and denies.
            val cm = appCtx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Gate 2: Wi-Fi-only (default on) -- the active network must be Wi-Fi.
            if (prefs.getBoolean(KEY_WIFI_ONLY, true) && !isOnWifi(cm)) return false
            // Gate 3: metered -- allowed only with explicit consent. A non-metered network passes.
            if (cm.isActiveNetworkMetered && !prefs.getBoolean(KEY_ALLOW_METERED, false)) return false
            // Reaching here means all three gates passed, including a non-metered network with
            // Wi-Fi-only off.
            true
        } catch (e: Exception) {
            // Can't read the network => fail closed.
            false
        }
    }

    /**
     * This mirrors webGatherAllowed's checks in the same order. If the two diverge, the reason
     * stops matching the actual denial.
     */
    override fun denialReason(): String {
        if (!prefs.getBoolean(KEY_ENABLED, false))
            return "web gather is off -- opt in in settings to let the phone learn from the web"
        return try {
            val cm = appCtx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // "unknown network state" is returned when every check passes, that is, when called
            // while gathering is allowed.
            if (prefs.getBoolean(KEY_WIFI_ONLY, true) && !isOnWifi(cm)) "wifi-only is on and the phone is not on wifi"
            else if (cm.isActiveNetworkMetered && !prefs.getBoolean(KEY_ALLOW_METERED, false))
                "metered connection and metered gathering is off"
            else "unknown network state"
        } catch (e: Exception) { "could not read network state" }
    }

    /** True iff the ACTIVE network carries Wi-Fi transport. Fails closed to false on any error. */
    private fun isOnWifi(cm: ConnectivityManager): Boolean = try {
        // No active network gives false, so Wi-Fi-only denies while offline.
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    } catch (e: Exception) { false }
}
