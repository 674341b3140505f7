/*
 * Gives each Robolectric test a fresh BackendStub, a logged-out UserInfo2 and default switches,
 * and after the test tears down every activity it launched before closing the backend. Network
 * answers arrive through Volley on the main looper, so waitUntil idles that looper and sleeps
 * until a condition holds. It fails after eight seconds, reporting the backend's posted log and
 * the latest toast. On top of this come helpers that act as a user: typing, tapping, clicking a
 * link span, reading visible text, logging in by SMS and hosting a fragment.
 */
package com.renlalio.location

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import org.robolectric.RuntimeEnvironment
import com.renlalio.backend.BackendStub
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.ui.PhoneLoginActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Starts the backend stand-in for each test and drives screens as a user does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: BackendStub

    @Before
    fun startBackend() {
        backend = BackendStub()
        // Logs out first, so each test starts logged out whatever the previous test left behind.
        UserInfo2.logOut()
        switches()
    }

    /** Sets the backend's switches and has the app fetch them, as it does at start. */
    fun switches(alert: Boolean = false, freetrial: Boolean = true, freeuse: Boolean = false) {
        backend.switches.putAll(mapOf("alert" to alert, "freetrial" to freetrial, "freeuse" to freeuse))
        // Counting the posts before fetching lets the wait tell this fetch from earlier ones; it
        // also waits until each switch shows its new value.
        val before = backend.posted.count { it == "switches" }
        PagerEnum.fetch()
        waitUntil { backend.posted.count { it == "switches" } > before && PagerEnum.alertSwitch.state == alert &&
            PagerEnum.freetrialSwitch.state == freetrial && PagerEnum.freeuseSwitch == freeuse }
    }

    private val launched = mutableListOf<ActivityController<*>>()

    /** Starts an activity as the system does; every one is destroyed after the test. */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        (if (intent == null) Robolectric.buildActivity(type) else Robolectric.buildActivity(type, intent)).setup().also { launched.add(it) }

    @After
    fun stopBackend() {
        // Reverse order destroys the latest activity first, and runCatching keeps one failing
        // teardown from skipping the rest or the backend close.
        launched.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
        backend.close()
    }

    /** Runs the main looper until [done] holds (Volley answers arrive there), or fails after a while. */
    fun waitUntil(done: () -> Boolean) {
        // For example, a condition that holds after three answers ends the loop early; one that
        // never holds stops after about 8000 ms, and the assert then fails with the diagnostics.
        val deadline = System.currentTimeMillis() + 8000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("condition not met in time; posted: ${backend.posted}; toast: ${toast()}", done())
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Fails the test when the view has no click listener, because performClick then returns false.
     */
    fun Activity.tap(id: Int) = assertTrue(findViewById<View>(id).performClick())

    fun clickSpan(view: TextView, title: String) {
        val text = view.text as Spanned
        // first throws if no clickable span covers exactly the title text.
        text.getSpans(0, text.length, ClickableSpan::class.java).first {
            text.substring(text.getSpanStart(it), text.getSpanEnd(it)) == title
        }.onClick(view)
    }

    /** The texts a user sees on the screen. */
    fun shownTexts(activity: Activity): List<String> = shownTexts(activity.window.decorView)

    fun shownTexts(root: View): List<String> {
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            // A view that is not VISIBLE is skipped along with its whole subtree; blank texts are
            // left out.
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
            if (view is android.view.ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return texts
    }

    fun nextActivity(from: Activity): Class<*>? =
        shadowOf(from).nextStartedActivity?.component?.className?.let { Class.forName(it) }

    /** Logs in through the SMS login screen. */
    fun login(mobile: String): UserInfo2 {
        UserInfo2.logOut()
        val screen = launch(PhoneLoginActivity::class.java).get()
        screen.type(R.id.inputPhoneNumber, mobile)
        // Waiting for a new sendCode post ensures the backend holds a code for this mobile before
        // it is read.
        val sent = backend.posted.count { it == "sendCode" }
        screen.tap(R.id.getVerifyCode)
        waitUntil { backend.posted.count { it == "sendCode" } > sent }
        screen.type(R.id.inputVerifyCode, backend.lastCode(mobile)!!)
        screen.tap(R.id.protocol)
        screen.tap(R.id.toLogin)
        waitUntil { UserInfo2.userInfo != null }
        return UserInfo2.userInfo!!
    }

    /** Logs in a user with a permanent membership. */
    fun member(mobile: String): UserInfo2 {
        // Set before login, so the membership is already on the backend when the login runs.
        backend.userOrNew(mobile).permanent = true
        return login(mobile)
    }

    /** Shows [fragment] in an activity, as a tab of the app would. */
    fun <F : Fragment> host(fragment: F): F {
        val activity = launch(AppCompatActivity::class.java).get()
        // commitNow attaches the fragment and creates its view before returning, so requireView
        // works at once.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    val app get() = RuntimeEnvironment.getApplication() as App
}
