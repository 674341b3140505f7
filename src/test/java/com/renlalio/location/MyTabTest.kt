/*
 * Tests the home screen's fifth tab and the pages reached from it. These include the user card for
 * visitors, paid, permanent and trial members, sharing, account deletion, questions and answers,
 * feedback and customer service, settings, the location-permission row and tutorials. myTab
 * launches HomeActivity afresh and selects the tab on each call, so a new call reflects the
 * current login state. confirmLatest presses the positive button of the newest AlertDialog and
 * lets pending work run.
 */
package com.renlalio.location

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import com.renlalio.baselibrary.WebViewActivity
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.ui.AgreementContentActivity
import com.renlalio.baselibrary.ui.PhoneLoginActivity
import com.renlalio.location.activity.AnswerActivity
import com.google.android.material.tabs.TabLayout
import com.renlalio.location.activity.FeedbackActivity
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.activity.QuestionActivity
import com.renlalio.location.activity.SendFeedbackActivity
import com.renlalio.location.activity.SetPermissionActivity
import com.renlalio.location.activity.SettingActivity
import com.renlalio.location.activity.UseTutorialsActivity
import com.renlalio.location.fragment.MyFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Locale

class MyTabTest : AppTest() {
    /**
     * Index 4 is the fifth tab; after selecting it, the first MyFragment in the manager supplies
     * the view.
     */
    private fun myTab(): View {
        val home = launch(HomeActivity::class.java).get()
        home.findViewById<TabLayout>(R.id.homeTabLayout).getTabAt(4)!!.select()
        return home.supportFragmentManager.fragments.first { it is MyFragment }.requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The VIP card counts as shown when the switcher's current child is vipView.
     */
    private fun View.vipCardShown() = findViewById<ViewSwitcher>(R.id.vipSwitcher).currentView == findViewById(R.id.vipView)

    private fun confirmLatest() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun loggedOut() {
        val tab = myTab()
        assertEquals("点击登录", tab.text(R.id.userName))
        assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.tip1).visibility)
        tab.findViewById<View>(R.id.loginInfo).performClick()
        assertEquals(PhoneLoginActivity::class.java, nextActivity(tab.context as Activity))
        tab.findViewById<View>(R.id.logout).performClick()
        assertEquals("您还没有登录", toast())
    }

    @Test
    fun loggedInMemberships() {
        // 30 days in milliseconds: 30 × 24 × 3600 × 1000 = 2,592,000,000, added to now as the paid
        // expiry.
        val expire = System.currentTimeMillis() + 30L * 24 * 3600 * 1000
        backend.userOrNew("13800000001").vipExpire = expire
        login("13800000001")
        var tab = myTab()
        assertEquals("13800000001", tab.text(R.id.userName2))
        assertEquals(View.GONE, tab.findViewById<View>(R.id.tip1).visibility)
        assertTrue(tab.vipCardShown())
        // A paid expiry is shown as a date only, while the trial below shows month, day and time.
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(expire), tab.text(R.id.vipValidity))

        member("13800000002")
        // member gives the second number a permanent VIP, which a newly launched tab shows as its
        // grade.
        assertEquals("永久VIP", myTab().text(R.id.vipGrade))

        backend.userOrNew("13800000003").trialExpire = expire
        login("13800000003")
        tab = myTab()
        assertEquals("试用会员", tab.text(R.id.vipGrade))
        assertEquals(SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(expire), tab.text(R.id.vipValidity))

        // Logout asks for confirmation. After confirming, the same tab view returns to the
        // logged-out state and hides the VIP card.
        tab.findViewById<View>(R.id.logout).performClick()
        confirmLatest()
        assertNull(UserInfo2.userInfo)
        assertEquals("点击登录", tab.text(R.id.userName))
        assertTrue(!tab.vipCardShown())
    }

    @Test
    fun shareAndDeleteAccount() {
        login("13800000001")
        val tab = myTab()
        tab.findViewById<View>(R.id.shareFriend).performClick()
        waitUntil { shadowOf(tab.context as Activity).peekNextStartedActivity() != null }
        assertTrue(shadowOf(tab.context as Activity).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("朋友定位"))
        // With sharing failing in the backend, the second tap shows a link-unavailable toast.
        backend.shareFails = true
        tab.findViewById<View>(R.id.shareFriend).performClick()
        waitUntil { toast() == "分享链接暂不可用" }

        // Deletion passes two dialogs, each confirmed with writeOff. After the second, the backend
        // no longer has the user and the local user is cleared.
        tab.findViewById<View>(R.id.deleteAccount).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.writeOff).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.writeOff).performClick()
        waitUntil { toast() == "注销成功" && UserInfo2.userInfo == null }
        assertNull(backend.user("13800000001"))
    }

    @Test
    fun questionsOpenTheirAnswers() {
        val questions = launch(QuestionActivity::class.java).get()
        // The fourth row opens an answer page whose question3 view is highlighted in #c9e7ff.
        questions.findViewById<LinearLayout>(R.id.listRows).getChildAt(3).performClick()
        val answer = launch(AnswerActivity::class.java, shadowOf(questions).nextStartedActivity).get()
        idle()
        assertEquals(Color.parseColor("#c9e7ff"), (answer.findViewById<View>(R.id.question3).background as ColorDrawable).color)
    }

    @Test
    fun feedbackAndCustomerService() {
        val send = launch(SendFeedbackActivity::class.java).get()
        // An empty send is refused with a toast. Once text is sent, the page finishes and the
        // backend stores the text under content.
        send.tap(R.id.feedbackSend)
        assertEquals("请输入反馈内容", toast())
        send.type(R.id.feedbackText, "地图加载慢")
        send.tap(R.id.feedbackSend)
        waitUntil { send.isFinishing }
        assertEquals("地图加载慢", backend.feedbacks[0]["content"])

        val service = launch(FeedbackActivity::class.java).get()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // endIcon2 and endIcon3 copy the support address and the number to the clipboard.
        service.tap(R.id.endIcon2)
        assertEquals("support@company.example", clipboard.primaryClip!!.getItemAt(0).text)
        service.tap(R.id.endIcon3)
        assertEquals("123456789", clipboard.primaryClip!!.getItemAt(0).text)
        service.tap(R.id.sendFeedback)
        assertEquals(SendFeedbackActivity::class.java, nextActivity(service))
        // Before activity checks are enabled, online service starts a VIEW intent and mail starts
        // a mailto intent. Once checkActivities(true) makes unresolvable intents fail, online
        // service opens WebViewActivity instead and mail shows an install-a-mail-app toast.
        service.tap(R.id.onlineKefu)
        assertEquals(Intent.ACTION_VIEW, shadowOf(service).nextStartedActivity.action)
        service.tap(R.id.sendMail)
        assertEquals("mailto:support@company.example", shadowOf(service).nextStartedActivity.dataString)

        shadowOf(app).checkActivities(true)
        service.tap(R.id.onlineKefu)
        assertEquals(WebViewActivity::class.java, nextActivity(service))
        service.tap(R.id.sendMail)
        assertEquals("请先安装邮箱应用", toast())
    }

    @Test
    fun settingsPermissionAndTutorials() {
        val settings = launch(SettingActivity::class.java).get()
        val rows = settings.findViewById<LinearLayout>(R.id.listRows)
        // Row 1 opens the agreement, row 2 starts a WebViewActivity through the application, and
        // row 3 shows the version text.
        rows.getChildAt(1).performClick()
        assertEquals(AgreementContentActivity::class.java, nextActivity(settings))
        rows.getChildAt(2).performClick()
        assertEquals(WebViewActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals("当前版本：2.8", (rows.getChildAt(3) as TextView).text.toString())

        val permission = launch(SetPermissionActivity::class.java).get()
        // Row 1 reports the location permission. The first click requests it, and a denial (-1 for
        // each) makes the next click open the app's details settings. A grant (0 for each) with
        // coarse location held marks the row as enabled.
        val state = permission.findViewById<LinearLayout>(R.id.listRows).getChildAt(1) as TextView
        assertEquals("定位权限：未开启，点击开启", state.text.toString())
        state.performClick()
        val asked = shadowOf(permission).lastRequestedPermission
        permission.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1, -1))
        state.performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(permission).nextStartedActivity.action)
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        permission.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0))
        assertEquals("定位权限：已开启", state.text.toString())

        val tutorials = launch(UseTutorialsActivity::class.java).get()
        assertTrue(shownTexts(tutorials).contains("使用教程"))
    }
}
