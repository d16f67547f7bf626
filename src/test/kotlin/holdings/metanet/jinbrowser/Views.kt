package holdings.metanet.jinbrowser

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Service
import android.content.Context
import android.content.Intent
import android.util.Base64
import holdings.metanet.jincore.DeviceSignin
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.robolectric.android.controller.ActivityController
import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import holdings.metanet.stubs.AndroidKeyStoreStub
import holdings.metanet.stubs.CourtStub
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** What a run of the app stands on here: the Android keystore, the court on this machine, and WorkManager running jobs at once. */
fun startStandIns(ctx: Context) {
    AndroidKeyStoreStub.install()
    CourtStub.start()
    WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
}

/** Every text under [v], shown or not, in tree order (the tests read screens with it). */
fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** The texts under [v] that are on screen, in tree order. */
fun shownTexts(v: View): List<String> = when {
    !v.isShown -> emptyList()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { shownTexts(v.getChildAt(it)) }
    else -> emptyList()
}

/** The first view under [v], in tree order, that [p] accepts. */
fun find(v: View, p: (View) -> Boolean): View? = if (p(v)) v else
    (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), p) } }

/**
 * Snackbars switch at once, as they do with a spoken-feedback service on, instead of sliding: on Robolectric's
 * paused clock a slide never ends, so a snackbar shown behind another would never appear.
 */
fun snackbarsWithoutSlides(ctx: Context) = shadowOf(ctx.getSystemService(AccessibilityManager::class.java))
    .setEnabledAccessibilityServiceList(listOf(AccessibilityServiceInfo().apply { feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN }))

/** Taps the first view under [root] with the text [t], through itself or the nearest parent (a row) that takes the click. */
fun tap(root: View, t: String) {
    var v = find(root) { it is TextView && it.text.toString() == t }
    while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
    v!!.performClick(); shadowOf(Looper.getMainLooper()).idle()
}

/** LinkActivity started for a result by the sibling app [pkg] as it asks: a key of its own, the time [ts], and its signature over both. */
fun askToLink(pkg: String, ts: Long): ActivityController<LinkActivity> {
    val bc = BouncyCastleProvider()
    val kp = KeyPairGenerator.getInstance("EC", bc).apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    val pub = Base64.encodeToString(kp.public.encoded, Base64.NO_WRAP)
    val sig = Signature.getInstance("SHA256withECDSA", bc).run {
        initSign(kp.private); update("jin-link-request\n${DeviceSignin.fingerprint(pub)}\n$ts".toByteArray()); Base64.encodeToString(sign(), Base64.NO_WRAP)
    }
    val c = Robolectric.buildActivity(LinkActivity::class.java, Intent().putExtra("linkPub", pub).putExtra("linkTs", ts).putExtra("linkSig", sig))
    shadowOf(c.get()).setCallingPackage(pkg)
    return c.setup()
}

/** Runs [f] with the network down: every connection goes through a proxy that isn't there, so the court stops answering. */
fun <T> offline(f: () -> T): T {
    val was = ProxySelector.getDefault()
    ProxySelector.setDefault(ProxySelector.of(InetSocketAddress("127.0.0.1", 9)))
    try { return f() } finally { ProxySelector.setDefault(was) }
}

/** The services the app started, run as Android would: each created once, handed every start, destroyed when it stops itself. */
class StartedServices {
    val running = HashMap<String, ServiceController<out Service>>()

    fun run() {
        while (true) {
            val i = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST") val cls = Class.forName(i.component!!.className) as Class<Service>
            val s = running.getOrPut(cls.name) { Robolectric.buildService(cls, i).create() }
            s.withIntent(i).startCommand(0, 0)
            if (shadowOf(s.get()).isStoppedBySelf) running.remove(cls.name)?.destroy()
        }
    }
}
