/*
 * Exercises the start and home screens against BackendStub: the agreement on first start and the
 * five tabs. It also covers the friend list with the user's own row first; friend settings for
 * remark, visibility and removal; and the non-member path to the map and the pay tip. The last
 * checks ask for location permission from the own row and share the last location from the urgent
 * tab.
 */
package com.renlalio.location

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.renlalio.baselibrary.WebViewActivity
import com.renlalio.baselibrary.dialog.AgreementDialog
import com.renlalio.baselibrary.ui.AgreementContentActivity
import com.renlalio.location.activity.AddFriendsActivity
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.activity.OpenMemberActivity
import com.renlalio.location.activity.StartActivity
import com.renlalio.location.dialog.PayTipDialog
import com.renlalio.location.fragment.LocationFragment
import com.renlalio.location.fragment.UrgentFragment
import com.renlalio.location.service.LocationUpdateService
import com.wayz.location.WzLocation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class HomeTest : AppTest() {
    private fun home() = launch(HomeActivity::class.java).get()

    private fun HomeActivity.friendRows() = findViewById<RecyclerView>(R.id.friendRecyclerView)

    private fun HomeActivity.row(position: Int): View {
        // A row exists only after the adapter has data and layout has run, so this waits through
        // the main looper instead of reading at once.
        waitUntil { friendRows().findViewHolderForAdapterPosition(position) != null }
        return friendRows().findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun confirm(dialog: android.app.Dialog) {
        (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the work the click posted to the main looper run before the test continues.
        idle()
    }

    @Test
    fun firstStart() {
        val declined = launch(StartActivity::class.java).get()
        val agreement = ShadowDialog.getLatestDialog() as AgreementDialog
        val content = agreement.findViewById<TextView>(R.id.agreementContent)
        // Each link in the agreement text opens its own screen; the next started activity is read
        // from the application shadow.
        clickSpan(content, "《用户服务协议》")
        assertEquals(AgreementContentActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        clickSpan(content, "《隐私政策》")
        assertEquals(WebViewActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        agreement.findViewById<View>(R.id.no).performClick()
        // Declining closes the start screen.
        assertTrue(declined.isFinishing)

        val agreed = launch(StartActivity::class.java).get()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yes).performClick()
        assertEquals(HomeActivity::class.java, nextActivity(agreed))
        assertTrue(agreed.isFinishing)

        // With dialogs reset, a later start shows no agreement and goes straight to HomeActivity,
        // because agreeing was remembered.
        ShadowDialog.reset()
        val again = launch(StartActivity::class.java).get()
        assertEquals(null, ShadowDialog.getLatestDialog())
        assertEquals(HomeActivity::class.java, nextActivity(again))
    }

    @Test
    fun fiveTabs() {
        val home = home()
        val tabs = home.findViewById<TabLayout>(R.id.homeTabLayout)
        val titles = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.customView!! }.map { tab ->
            val switcher = tab.findViewById<ViewSwitcher>(R.id.tabViewSwitcher)
            // Each tab shows either a title or, for the middle one, only an icon; the expected
            // order is home, messages, icon, urgent, mine.
            if (switcher.currentView.id == R.id.tabLayout1) tab.text(R.id.tabTitle)
            else "icon".also { assertNotNull(tab.findViewById<android.widget.ImageView>(R.id.tabIcon2).drawable) }
        }
        assertEquals(listOf("首页", "消息", "icon", "紧急", "我的"), titles)
        tabs.getTabAt(3)!!.select()
        // Selecting tab 3 moves the pager to page 3, so tabs and pages share indexes.
        assertEquals(3, home.findViewById<MyViewPager>(R.id.homeViewPager).currentItem)
    }

    @Test
    fun friendList() {
        val home = home()
        home.row(0).performClick()
        // Logged out, tapping the own row shows a dialog.
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)

        val me = login("13800000001")
        // The friendship is created directly on the backend, and a new home screen then loads it.
        backend.befriend(backend.user("13800000001")!!, backend.userOrNew("13900000002"))
        val list = home()
        // The row count grows by one for each added friend, as the later wait for 4 shows.
        waitUntil { list.friendRows().adapter!!.itemCount == 3 }
        assertEquals("我自己", list.row(0).text(R.id.friendRemark))
        assertEquals("13900000002", list.row(1).text(R.id.friendRemark))
        list.row(0).performClick()
        val track = shadowOf(list).nextStartedActivity
        assertEquals(FriendTrackActivity::class.java.name, track.component!!.className)
        // The own row opens the track screen for the user's own id.
        assertEquals(me.user_id, track.getIntExtra("friend_key", 0))

        backend.befriend(backend.user("13800000001")!!, backend.userOrNew("13700000003"))
        // The refresh listener is private, so reflection reads it and calls onRefresh the way a
        // swipe would.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(list.findViewById(R.id.swipeRefresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { list.friendRows().adapter!!.itemCount == 4 }
    }

    @Test
    fun friendSettings() {
        val a = backend.userOrNew("13800000001")
        val b = backend.userOrNew("13900000002")
        backend.befriend(a, b)
        // Gives user a stored position on the backend before any list loads.
        backend.positions.add(com.renlalio.backend.BackendStub.Position(a.id, 30.0, 120.0, "西湖", System.currentTimeMillis()))
        login("13800000001")
        val home = home()
        fun settings(): android.app.Dialog {
            // Each call reopens the settings dialog, so its texts reflect the latest state.
            home.row(1).findViewById<View>(R.id.friendSetting).performClick()
            idle()
            return ShadowDialog.getLatestDialog()
        }
        settings().findViewById<View>(R.id.modifyRemarks).performClick()
        val remark = ShadowDialog.getLatestDialog()
        remark.findViewById<View>(R.id.tv_sure).performClick()
        // An empty remark is refused with a toast.
        assertEquals("请输入新昵称", toast())
        remark.findViewById<EditText>(R.id.inputRemark).setText("老王")
        remark.findViewById<View>(R.id.tv_sure).performClick()
        waitUntil { toast() == "修改备注成功" }
        assertEquals("老王", home.row(1).text(R.id.friendRemark))

        val dialog = settings()
        // The visibility button names the action it will take, so after hiding, its text flips.
        assertEquals("不让TA看", dialog.findViewById<TextView>(R.id.seeState).text.toString())
        dialog.findViewById<View>(R.id.notSee).performClick()
        waitUntil { toast() == "设置成功" }
        assertEquals("让TA看", settings().findViewById<TextView>(R.id.seeState).text.toString())

        login("13900000002")
        val other = home()
        waitUntil { other.friendRows().adapter!!.itemCount == 3 }
        // On the friend's side, the hidden position shows as a refusal text.
        assertEquals("TA未让你看位置", other.row(1).text(R.id.friendPlace))

        login("13800000001")
        val again = home()
        waitUntil { again.friendRows().adapter!!.itemCount == 3 }
        again.row(1).findViewById<View>(R.id.friendSetting).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.releaseFriends).performClick()
        // Removing a friend needs a confirm in the alert dialog; afterwards neither side has any
        // friendships left.
        confirm(ShadowDialog.getLatestDialog())
        waitUntil { again.friendRows().adapter!!.itemCount == 2 }
        assertTrue(backend.friendships[a.id].isNullOrEmpty() && backend.friendships[b.id].isNullOrEmpty())
    }

    @Test
    fun nonMemberAddingFriendFindsThemOnTheMap() {
        backend.userOrNew("13900000002")
        switches(alert = true)
        login("13800000001")
        val home = home()
        val add = launch(AddFriendsActivity::class.java).get()
        add.type(R.id.inputPhoneNumber, "13900000002")
        add.tap(R.id.addFriendBtn)
        // With alert on, a non-member's add switches home to tab index 2 and shows the find view.
        assertEquals(2, home.findViewById<MyViewPager>(R.id.homeViewPager).currentItem)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.findFriendView).visibility)
        // Advances the looper clock by 2100 ms, so the delayed step hides the find view and shows
        // the location pay tip without a real wait.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        assertEquals(View.GONE, home.findViewById<View>(R.id.findFriendView).visibility)
        val tip = ShadowDialog.getLatestDialog() as PayTipDialog
        assertEquals(PayTipDialog.PayTipType.location.tip, tip.findViewById<TextView>(R.id.payTipText).text.toString())
        tip.findViewById<View>(R.id.payTipNext).performClick()
        assertEquals(OpenMemberActivity::class.java, nextActivity(home))
    }

    @Test
    fun locationPermissionFromTheOwnRow() {
        val home = home()
        val switcher = home.row(0).findViewById<ViewSwitcher>(R.id.friendSwitcher)
        val hint = home.row(0).findViewById<View>(R.id.friendNoPermission)
        // Without permission, the switcher shows the hint view in place of the location.
        assertTrue(switcher.currentView == hint)
        hint.performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val asked = shadowOf(home).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(android.Manifest.permission.ACCESS_COARSE_LOCATION))
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        shadowOf(home.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Zeros mean PERMISSION_GRANTED for each permission, so this acts as if all were allowed;
        // with GPS enabled, the home screen then starts LocationUpdateService.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        assertEquals(LocationUpdateService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertFalse(switcher.currentView == hint)
    }

    @Test
    fun urgentTabSharesTheLastLocation() {
        val home = home()
        home.findViewById<TabLayout>(R.id.homeTabLayout).getTabAt(3)!!.select()
        val help = home.supportFragmentManager.fragments.first { it is UrgentFragment }.requireView().findViewById<View>(R.id.urgentHelp)
        help.performClick()
        // With no stored location yet, the button gives only a toast.
        assertEquals("暂无位置信息，请开启定位后再试", toast())
        LocationFragment.updateLastLocation(WzLocation(Location("gps").apply { latitude = 30.0; longitude = 120.0 }).apply { address = "西湖" })
        help.performClick()
        val chooser = shadowOf(home).nextStartedActivity
        // The chooser wraps the share intent, which is read from EXTRA_INTENT.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("西湖"))
    }
}
