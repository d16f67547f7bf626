package holdings.metanet.jincore

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.widget.Button
import org.robolectric.RuntimeEnvironment
import holdings.metanet.jinbrowser.ThemeProvider
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThemeStoreTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private fun uri(path: String) = Uri.parse("content://${ctx.packageName}.themes$path")

    /**
     * Returns null when the resolver returns no cursor.
     */
    private fun read(path: String): String? =
        ctx.contentResolver.query(uri(path), null, null, null, null)?.use { it.moveToFirst(); it.getString(0) }

    @Before
    fun provider() {
        // The provider admits its own package.
        shadowOf(Robolectric.setupContentProvider(ThemeProvider::class.java)).setCallingPackage(ctx.packageName)
    }

    @Test
    fun choiceWrittenByThemeStoreIsReadThroughThemeProvider() {
        ThemeStore.set(ctx, ThemeChoice("porcelain", mapOf(ThemeLayer.SCENERY to "garden")))
        val shared = ThemeChoice.parse(read("/choice")!!)
        assertEquals(ThemeChoice("porcelain", mapOf(ThemeLayer.SCENERY to "garden")), shared)
        // COLORS has no entry in the layers map, so idFor falls back to the theme id, "porcelain".
        assertEquals("porcelain", shared.idFor(ThemeLayer.COLORS))
    }

    @Test
    fun chooserStoresTheTappedThemeAndCloses() {
        val chooser = Robolectric.buildActivity(ThemeChooserActivity::class.java).setup().get()
        // The lookup assumes the theme buttons sit two levels under the content root (the first
        // child of its first child). A layout change that moves them makes these casts fail.
        val list = (chooser.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        (0 until list.childCount).map { list.getChildAt(it) as Button }.first { it.text == "Porcelain" }.performClick()
        assertEquals("porcelain", ThemeStore.choice(ctx).theme)
        assertTrue(chooser.isFinishing)
    }

    @Test
    fun parseDropsUnknownIdsAndFallsBackOnBadJson() {
        // An unknown theme id and an unknown layer name ("SKY") both lead to the default
        // ThemeChoice("jin"). A string that isn't JSON does too, instead of throwing.
        assertEquals(ThemeChoice("jin"), ThemeChoice.parse("""{"theme":"nope","layers":{"SCENERY":"x","SKY":"garden"}}"""))
        assertEquals(ThemeChoice("jin"), ThemeChoice.parse("{oops"))
    }

    @Test
    fun packsAreReplacedByIdAndMalformedOnesRefused() {
        val rows = ContentValues()
        rows.put("packs", """[{"id":"ember","name":"Ember"},{"id":"moss","name":"Moss"}]""")
        // The provider's update reports one row for the whole packs batch.
        assertEquals(1, ctx.contentResolver.update(uri("/packsadd"), rows, null, null))
        // addPack returns null on success and a non-null value on refusal. Re-adding "ember"
        // replaces the stored one and puts it after "moss", giving the order [moss, ember].
        assertNull(ThemeStore.addPack(ctx, """{"id":"ember","name":"Ember 2"}"""))
        val packs = JSONArray(read("/packs")!!)
        assertEquals(listOf("moss", "ember"), (0 until packs.length()).map { packs.getJSONObject(it).getString("id") })
        assertEquals("Ember 2", packs.getJSONObject(1).getString("name"))
        assertNotNull(ThemeStore.addPack(ctx, """{"name":"no id"}"""))
        assertNotNull(ThemeStore.addPack(ctx, "[1]"))
    }

    @Test
    fun designPackStateOlderThanTheStoredOneIsIgnored() {
        val v = ContentValues()
        v.put("designpack", DesignPackSync.stateToJson(activePack = "ember", names = mapOf("home" to "Hearth"), edition = "First", ts = 200))
        assertEquals(1, ctx.contentResolver.update(uri("/designpack"), v, null, null))
        // This call carries ts 100, older than the stored 200, so the read below still shows the
        // ember state.
        PackSwapManager.noteApplied(ctx, "moss", emptyMap(), "Old", 100)
        assertEquals(DesignPackSync.State("ember", mapOf("home" to "Hearth"), "First", 200), DesignPackSync.stateFromJson(read("/designpack")))
        v.put("designpack", """{"active":"moss"}""")
        // A body without a newer ts changes nothing, and update reports 0 rows.
        assertEquals(0, ctx.contentResolver.update(uri("/designpack"), v, null, null))
    }

    @Test
    fun scheduleNightRunsAcrossMidnight() {
        val p = ctx.getSharedPreferences(ThemeStore.BROWSER_PREFS, Context.MODE_PRIVATE)
        p.edit().putString("sched_day", "garden").putString("sched_night", "minimal").apply()
        // Times are minutes since midnight: 720 (noon) gets the day theme, while 1380 and 180 both
        // get the night one, so the night window wraps past midnight.
        assertEquals("garden", ThemeStore.scheduled(p, 12 * 60))
        assertEquals("minimal", ThemeStore.scheduled(p, 23 * 60))
        assertEquals("minimal", ThemeStore.scheduled(p, 3 * 60))
    }
}
