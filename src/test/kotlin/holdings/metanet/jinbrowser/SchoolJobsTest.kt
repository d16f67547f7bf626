package holdings.metanet.jinbrowser

import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech

/** School: hub, lessons and quick checks, review, progress, family learners, exams, settings — against the court stand-in. */
@RunWith(RobolectricTestRunner::class)
class SchoolJobsTest {
    private lateinit var a: MainActivity

    @Before fun setUp() {
        // Started before the activity so its first requests find the services running.
        startStandIns(RuntimeEnvironment.getApplication())
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * A depth-first search that returns the first match; only views that are shown can match, so
     * views on hidden screens are skipped.
     */
    private fun find(v: View, p: (View) -> Boolean): View? = if (v.isShown && p(v)) v else
        (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), p) } }
    private fun screen() = shownTexts(a.window.decorView)
    /** Waits (up to 8 s) for background replies until [t] shows. */
    private fun see(t: String) {
        val until = System.currentTimeMillis() + 8000
        // The failure message lists every text currently on screen, to show what appeared instead.
        while (t !in screen()) { shadowOf(Looper.getMainLooper()).idle(); if (System.currentTimeMillis() > until) error("no '$t' in ${screen()}"); Thread.sleep(20) }
    }
    private fun view(t: String) = find(a.window.decorView) { it is TextView && it.text.toString() == t } ?: error("no '$t' in ${screen()}")
    private fun click(t: String, wait: String? = null) {
        // An enabled match is preferred; otherwise view(t) returns any match, or fails if the text
        // is nowhere on screen.
        var v: View? = find(a.window.decorView) { it is TextView && it.text.toString() == t && it.isEnabled } ?: view(t)
        // Text often sits inside a clickable row, so the search climbs parents until one has a
        // listener; !! fails if none does.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick(); shadowOf(Looper.getMainLooper()).idle()
        wait?.let(::see)
    }
    /**
     * Types into the first enabled EditText on the content view.
     */
    private fun type(s: String) = (find(a.content) { it is EditText && it.isEnabled } as EditText).setText(s)
    private fun go(route: String, wait: String) { a.open(route); see(wait) }

    @Test fun hubLessonAndQuickChecks() {
        // Read aloud is set on before School opens; the settings test shows the button is absent
        // by default.
        a.getSharedPreferences("school", 0).edit().putBoolean("aloud", true).apply()
        find(a.window.decorView) { it.contentDescription == "School" }!!.performClick(); see("Seedling · 0 XP")
        assertTrue(screen().containsAll(listOf("🔥 0 days", "📖  Reading", "0/3", "Review", "Formal exams")))
        click("📖  Reading", "Start"); assertTrue("Unit 1 · Sentences  0/3" in screen())
        click("Start", "Capital letters")
        click("🔊 Read aloud")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow engine does not signal readiness by itself, so the test reports a successful
        // init; the spoken text is the lesson title and body joined by ". ".
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Capital letters. A sentence begins with a capital letter.", tts.lastSpokenText)
        click("Next", "Names begin with a capital letter too."); assertTrue("The cat sat on Sam's mat." in screen())
        click("Back", "A sentence begins with a capital letter.")
        click("Next"); click("Quick check", "Which sentence begins right?")
        // Check stays disabled until an answer is picked.
        assertFalse(view("Check").isEnabled)
        click("the dog ran."); click("Check", "Not quite."); assertTrue("A sentence begins with a capital letter." in screen())
        // Each correct check adds 10 XP.
        click("Try again"); click("The dog ran."); click("Check", "Correct!  +10 XP")
        // The order puzzle starts as dog, The, ran.; the first ↓ moves dog down one place, giving
        // The, dog, ran.
        click("Next lesson", "Word order"); click("Quick check", "1. dog"); click("↓")
        assertTrue(screen().containsAll(listOf("1. The", "2. dog", "3. ran.")))
        click("Check", "Correct!  +10 XP")
        click("Next lesson", "Full stops"); click("Quick check", "A telling sentence ends with a full ____.")
        // Whitespace-only input counts as empty, so Check stays disabled.
        type("   "); assertFalse(view("Check").isEnabled)
        // The unit-complete text spans several lines, so only its first line is compared.
        type("stop"); click("Check", "Correct!  +10 XP"); assertTrue("🎓 Unit complete: Sentences" in screen().map { it.substringBefore('\n') })
        click("Back to subject", "Unit 1 · Sentences  3/3 🎓")
        // Three correct checks at 10 XP make 30 XP, which reaches the Sprout level; finishing a
        // lesson that day makes a 1-day streak.
        go("school", "Sprout · 30 XP"); assertTrue("🔥 1 day" in screen())
    }

    @Test fun reviewGoesThroughMissedItemsThenScores() {
        // A wrong pick and, below, a wrong typed sum both leave items for review.
        go("school/learn/r1", "Capital letters"); click("Next"); click("Quick check", "the dog ran.")
        click("the dog ran."); click("Check", "Not quite.")
        go("school/learn/m1", "Small sums"); click("Quick check", "2 + 3 = ?"); type("4"); click("Check", "Answer: 5")
        go("school/review", "Which sentence begins right?")
        // Review replays the missed items in the order they were missed, and each correct answer
        // again earns 10 XP.
        click("The dog ran."); click("Check", "Correct!  +10 XP"); click("Next", "2 + 3 = ?")
        type("5"); click("Check", "Count on three from two: 3, 4, 5."); click("Next", "Review done: 2 of 2 right")
        // The two review answers give 20 XP, which is still Seedling.
        click("Back to School", "Seedling · 20 XP")
        // Once every missed item has been answered right, the review queue is empty.
        go("school/review", "Nothing to review right now.")
    }

    @Test fun progressShowsLevelStreakMasteryAndTranscript() {
        go("school/progress", "Finish your first lesson and your progress shows here.")
        go("school/learn/m1", "Small sums"); click("Quick check", "2 + 3 = ?"); type("7"); click("Check", "Not quite.")
        // A wrong try and then a right one count as two answers, which shows as 50% of 2 on the
        // progress page.
        click("Try again"); type("5"); click("Check", "Correct!  +10 XP")
        go("school/progress", "Seedling · 10 XP")
        assertTrue(screen().containsAll(listOf("🔥 1 (best 1)", "50% of 2", "Math  1/1", "Reading  0/3", "K-1 · 1/1 lessons · mastery 100%", "🎓", "Transcript", "🎓 Adding")))
    }

    @Test fun familyAddPickDashboardDelete() {
        go("school/family", "Sign in first so learners are added under your identity.")
        // A paymail stored in the device prefs counts as being signed in.
        a.dev().edit().putString("paymail", "scribe@wallet.example").apply()
        go("school/family", "Add a learner")
        // The learner's name loses its control character, its runs of spaces collapse to one and
        // it is trimmed; Gr 3 picks the grade shown after the dot.
        type("  Ada\u0007   Lovelace "); click("Gr 3"); click("Add learner", "Ada Lovelace · 3")
        see("No lessons yet.")
        click("Learn as Ada Lovelace"); assertEquals("Ada Lovelace", a.activeKid()!!.optString("name"))
        go("school/learn/m1", "Small sums"); assertTrue("Ada Lovelace" in screen())
        click("Quick check", "2 + 3 = ?"); type("5"); click("Check", "Correct!  +10 XP")
        // XP is kept per learner: the learner has 10, and switching back to Me shows 0.
        go("school", "Seedling · 10 XP"); click("Me", "Seedling · 0 XP")
        go("school/family", "Seedling · 10 XP · 🔥 1 · accuracy 100% · 1 certificates\nMath 1/1")
        // Remove asks for confirmation in an AlertDialog, and deletion happens only on its
        // positive button.
        click("Remove"); val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(shownTexts(d.window!!.decorView).contains("Delete Ada Lovelace?"))
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); see("Ada Lovelace deleted")
        assertTrue(a.kids().isEmpty())
    }

    @Test fun aLearnerWithoutAKeyIsToldToBeAddedAgain() {
        // The stored learner has an id, name and grade but no key, so the hub shows the re-add
        // notice instead of subjects.
        a.saveKids(listOf(org.json.JSONObject().put("id", "k1").put("name", "Bo").put("grade", "K")))
        a.useLearner("k1"); go("school", "Bo's learner key is missing — remove and add them again.")
        assertFalse("📖  Reading" in screen())
    }

    @Test fun examsByDomainCourseSignedAttemptAndRefusals() {
        go("school/exams", "Jin Academy")
        assertTrue(screen().containsAll(listOf("General · 1", "Math · 1", "Level 1 · 1 modules · pass 70%")))
        // Math 1 needs a Reading 1 pass first, so opening its exam fails with that reason, and Try
        // again fails the same way.
        click("Math 1", "Take the exam"); click("Take the exam", "The exam couldn't open"); assertTrue("Pass Reading 1 first." in screen())
        click("Try again", "The exam couldn't open")
        go("school/course/reading-1", "Capitals"); assertTrue(screen().containsAll(listOf("Module 1", "Sentences")))
        click("Take the exam", "1. Which word needs a capital letter?")
        // Both answers right: 2 of 2, which passes.
        click("sam"); type("3"); click("Submit", "You got 2 of 2 right")
        assertTrue(screen().containsAll(listOf("Result", "Passed", "Question 1: ✓ right", "Question 2: ✓ right")))
        go("school/exam/math-1", "1. 2 + 2 = ?"); type("5"); click("Submit", "You got 0 of 1 right")
        assertTrue(screen().containsAll(listOf("Not passed", "Question 1: ✗ wrong")))
        click("Back to the course", "Take the exam"); click("Take the exam", "1. 2 + 2 = ?"); type("4")
        // A second attempt right after a failed one is refused until 10 minutes have gone by.
        click("Submit", "Not just yet"); assertTrue("Another attempt opens 10 minutes after a failed one." in screen())
        click("Try again", "1. 2 + 2 = ?")
    }

    @Test fun settingsSetReadAloudAndTextSizeForLessons() {
        go("school/learn/r1", "Capital letters"); assertFalse("🔊 Read aloud" in screen())
        go("school/settings", "Read aloud"); click("Off", "On"); click("Larger")
        go("school/learn/r1", "Capital letters"); assertTrue("🔊 Read aloud" in screen())
        val body = view("A sentence begins with a capital letter.") as TextView
        // textSize is in pixels; dividing by scaledDensity gives sp, and Larger scales the base 17
        // sp by 1.4.
        assertEquals(17f * 1.4f, body.textSize / a.resources.displayMetrics.scaledDensity, 0.01f)
    }
}
