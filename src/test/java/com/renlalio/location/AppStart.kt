package com.renlalio.location

import android.view.View
import androidx.fragment.app.FragmentPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.activity.StartActivity
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start, as the README runs it: the launcher activity under Robolectric against the
 * backend stand-in, printing what each screen shows. Not part of the test suite's default run.
 */
class AppStart : AppTest() {
    private fun show(title: String, root: View) = println("== $title ==\n" + shownTexts(root).joinToString("\n") { "  $it" })

    @Test
    fun start() {
        val start = launch(StartActivity::class.java).get()
        val agreement = ShadowDialog.getLatestDialog()
        show("用户协议", agreement.window!!.decorView)
        agreement.findViewById<View>(R.id.yes).performClick()
        val home = launch(HomeActivity::class.java, shadowOf(start).nextStartedActivity).get()
        val tabs = home.findViewById<TabLayout>(R.id.homeTabLayout)
        for (i in 0 until tabs.tabCount) {
            tabs.getTabAt(i)!!.select()
            idle()
            val page = (home.findViewById<MyViewPager>(R.id.homeViewPager).adapter as FragmentPagerAdapter).getItem(i)
            show("首页 tab ${i + 1}", page.requireView())
        }
    }
}
