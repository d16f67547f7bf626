package holdings.metanet.jinbrowser

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import holdings.metanet.jincore.JinApp
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Starts the app under Robolectric (its host here), with the court stand-in, and prints what the screen shows.
 *
 *   mvn -q test -Dtest=AppLauncher -Djin.route=downloads -Djin.click='Install all|Stop'
 *
 * jin.route (optional) is opened after the start; jin.click names views by their text (or, for the bottom
 * bar's icons, their description: Home, Tabs, Layers, School, Social, Capsa, Menu), clicked in order
 * ('~Label' long-presses, 'Hint=text' types into a box); jin.apps installs Jin apps (capsa,design) and
 * jin.scan is the text the QR scanner reads. jin.entry=jinapps starts the app from its "Jin Apps" icon;
 * jin.link=<package> then asks LinkActivity, as that sibling app, to link its key. Activities the app starts
 * are printed ("== started").
 * Its name matches none of Surefire's default patterns, so a plain `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        startStandIns(app)
        // The phone is on Wi-Fi and charging (what the Hive Node's bulk cell sync waits for).
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIsCharging(true)
        // -Djin.apps=capsa,design: those Jin apps are installed (signed like this one); else they are absent.
        System.getProperty("jin.apps")?.split(',')?.filter { it.isNotEmpty() }?.forEach { holdings.metanet.stubs.InstallPhone.install(app, JinApp.valueOf(it.uppercase()).pkg, 1) }
        // The court's release files and what Android reads from them (-Djin.installed=pkg:versionCode, -Djin.browser=5.1.0:50).
        holdings.metanet.stubs.InstallPhone.setUp(app)
        // -Djin.unknownapps=off: Android's "install unknown apps" switch is off for this app.
        if (System.getProperty("jin.unknownapps") == "off") shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // -Djin.entry=jinapps: the "Jin Apps" launcher icon starts the app; JinAppsActivity hands on to MainActivity.
        val entry = if (System.getProperty("jin.entry") == "jinapps") shadowOf(Robolectric.buildActivity(JinAppsActivity::class.java).setup().get()).nextStartedActivity else null
        val activity = Robolectric.buildActivity(MainActivity::class.java, entry).setup().get()
        settle()
        System.getProperty("jin.route")?.takeIf { it.isNotEmpty() }?.let { activity.open(it); settle() }
        print("== ${activity.route}", activity.window.decorView)
        System.getProperty("jin.click")?.split('|')?.filter { it.isNotEmpty() }?.forEach { step ->
            // "~Label" long-presses; "Hint=text" types into the box with that hint (and presses its keyboard action, if any).
            val label = step.removePrefix("~").substringBefore('=')
            // The newest sheet first (a dismissed bottom sheet still counts as showing until its animation ends).
            val roots = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().map { it.window!!.decorView } + activity.window.decorView
            // A tap goes to the first view with that text that takes a tap (itself or its row), else the first one.
            val match = { tap: Boolean -> roots.firstNotNullOfOrNull { find(it) { v -> v.isShown && (if ('=' in step) (v as? EditText)?.hint?.toString()
                else (v as? TextView)?.text?.toString() ?: v.contentDescription?.toString()) == label && (!tap || taps(v) != null) } } }
            val target = (if ('=' in step || step.startsWith("~")) null else match(true)) ?: match(false) ?: error("no view with text '$label'")
            when {
                '=' in step -> (target as EditText).run { setText(step.substringAfter('=')); (imeOptions and EditorInfo.IME_MASK_ACTION).takeIf { it != 0 }?.let(::onEditorAction) }
                step.startsWith("~") -> (generateSequence(target) { it.parent as? View }.firstOrNull { it.isLongClickable } ?: target).performLongClick()
                else -> (taps(target) ?: target).performClick()
            }
            settle()
            started(activity)
            print("== after \"$step\" (${activity.route})", activity.window.decorView)
        }
        System.getProperty("jin.link")?.let(::link)
    }

    /** Asks LinkActivity for a result as the sibling app [pkg] does: a key of its own, the request signed with it. */
    private fun link(pkg: String) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)   // linking needs a screen lock
        val link = askToLink(pkg, System.currentTimeMillis()).get()
        settle()
        val r = shadowOf(link)
        println("== link asked by $pkg: ${if (r.resultCode == Activity.RESULT_OK) "RESULT_OK" else "RESULT_CANCELED"}" +
            " linked=${r.resultIntent?.getBooleanExtra("linked", false)} note=${r.resultIntent?.getStringExtra("note")}")
    }

    /** Prints the activities the app started; -Djin.scan=<text> is what the camera scanner reads when one is started. */
    private fun started(activity: MainActivity) {
        val a = shadowOf(activity)
        generateSequence { a.nextStartedActivity }.forEach { i ->
            val inner = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: i
            println("== started ${i.action ?: ""} ${i.component?.className ?: i.`package` ?: ""} ${listOfNotNull(i.dataString, inner.getStringExtra(Intent.EXTRA_SUBJECT), inner.getStringExtra(Intent.EXTRA_TEXT)).joinToString(" · ")}")
        }
        val scan = System.getProperty("jin.scan") ?: return
        val r = a.nextStartedActivityForResult ?: return
        a.receiveResult(r.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", scan))
        settle()
    }

    /** The view a tap on [v] reaches: [v] or the nearest parent (a row) that takes the click. */
    private fun taps(v: View): View? = generateSequence(v) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() }

    /** The texts on screen under [v], blank ones left out. */
    private fun texts(v: View) = shownTexts(v).filter { it.isNotEmpty() }

    private fun print(title: String, root: View) {
        println(title)
        println(texts(root).joinToString("\n") { "  $it" })
        find(root) { it is WebView && it.isShown }?.let { println("  [web page ${shadowOf(it as WebView).lastLoadedUrl}]") }
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { d ->
            println("== dialog ${d.javaClass.simpleName}")
            println(texts(d.window!!.decorView).joinToString("\n") { "  $it" })
        }
    }

    /** Lets background work that posts back (threads, snackbars) reach the screen, and runs the services the app starts. */
    private fun settle() {
        repeat(50) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); services.run() }
    }

    private val services = StartedServices()
}
