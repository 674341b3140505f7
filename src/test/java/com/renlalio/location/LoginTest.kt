/*
 * Drives the login screens through Robolectric against the backend inherited from AppTest,
 * checking toasts, view state and the stored user after each step. The SMS test walks through the
 * phone-length check, the code cooldown, the agreement checkbox, a wrong code and then the code
 * the backend issued. One-click login is tried without phone permissions and again after the
 * permissions and a line number are granted. The register test uses one number for registration,
 * then password retrieval, then a request made after the backend is closed, so those steps must
 * run in that order.
 */
package com.renlalio.location

import android.content.Context
import android.telephony.TelephonyManager
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.WebViewActivity
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.AgreementDialog
import com.renlalio.baselibrary.ui.AgreementContentActivity
import com.renlalio.baselibrary.ui.PhoneLoginActivity
import com.renlalio.baselibrary.ui.RegisterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LoginTest : AppTest() {
    /**
     * Eleven digits, so it passes the length check that the seven-digit input at the start of
     * smsLogin fails.
     */
    private val mobile = "13800000001"

    @Test
    fun smsLogin() {
        val screen = launch(PhoneLoginActivity::class.java).get()
        screen.type(R.id.inputPhoneNumber, "1380000")
        screen.tap(R.id.getVerifyCode)
        assertEquals("请输入11位的手机号", toast())

        screen.type(R.id.inputPhoneNumber, mobile)
        screen.tap(R.id.getVerifyCode)
        val button = screen.findViewById<TextView>(R.id.getVerifyCode)
        // After a successful request the button becomes a 30-second countdown and is disabled, so
        // it cannot request another code during that time.
        waitUntil { button.text.toString() == "30s后重新获取" }
        assertFalse(button.isEnabled)
        assertEquals("验证码已成功发送到你的手机上", toast())

        screen.type(R.id.inputVerifyCode, "000000")
        screen.tap(R.id.toLogin)
        // Without the ticked agreement the login tap is refused with a toast; tapping protocol
        // ticks it, so the next tap sends the wrong code and gets the code error.
        assertEquals("请先同意用户协议", toast())
        screen.tap(R.id.protocol)
        screen.tap(R.id.toLogin)
        waitUntil { toast() == "验证码错误" }
        assertNull(UserInfo2.userInfo)

        // The code the backend last issued for this number makes the login succeed, the screen
        // finishes, and the stored user carries the same mobile.
        screen.type(R.id.inputVerifyCode, backend.lastCode(mobile)!!)
        screen.tap(R.id.toLogin)
        waitUntil { screen.isFinishing }
        assertEquals(mobile, UserInfo2.userInfo!!.user_mobile)
    }

    @Test
    fun oneClickLogin() {
        val screen = launch(PhoneLoginActivity::class.java).get()
        screen.tap(R.id.oneLogin)
        // Without the phone permissions the one-click tap starts PhoneLoginActivity instead of
        // logging in.
        assertEquals(PhoneLoginActivity::class.java, nextActivity(screen))

        // Both phone permissions and a line number on the TelephonyManager shadow are needed
        // before the second tap can log in with that number.
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_NUMBERS", "android.permission.READ_PHONE_STATE")
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setLine1Number(mobile)
        screen.tap(R.id.oneLogin)
        waitUntil { screen.isFinishing }
        assertEquals(mobile, UserInfo2.userInfo!!.user_mobile)
    }

    @Test
    fun agreementLinks() {
        val screen = launch(PhoneLoginActivity::class.java).get()
        val agreement = screen.findViewById<TextView>(R.id.agreement)
        clickSpan(agreement, "《用户协议》")
        // The intent started by the user-agreement span is replayed into AgreementContentActivity
        // so that its shown text can be read.
        val content = shadowOf(screen).nextStartedActivity
        val text = launch(AgreementContentActivity::class.java, content).get()
        assertTrue(shownTexts(text).any { it.startsWith("用户服务协议") })
        clickSpan(agreement, "《隐私政策》")
        // The privacy span's intent is taken from the application's shadow, not the screen's, and
        // the WebView that is the content view's first child must have loaded the bundled privacy
        // page.
        val privacy = shadowOf(app).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, privacy.component!!.className)
        assertEquals("file:///android_asset/privacy.html", shadowOf(launch(WebViewActivity::class.java, privacy).get().window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView).lastLoadedUrl)
    }

    @Test
    fun registerThenRetrievePassword() {
        // Creating this second number in advance makes the first code request hit the
        // already-registered toast.
        backend.userOrNew("13900000009").password = "old"
        val register = launch(RegisterActivity::class.java, RegisterActivity.getIntent(app, "register"))
        val screen = register.get()
        assertEquals("注册账号", screen.findViewById<TextView>(R.id.titleText).text.toString())
        screen.type(R.id.userNameEdit, "13900000009")
        screen.tap(R.id.verification)
        waitUntil { toast() == "号码已被注册" }

        screen.type(R.id.userNameEdit, mobile)
        screen.type(R.id.passwordEdit, "secret1")
        screen.tap(R.id.verification)
        waitUntil { toast() == "发送成功" }
        screen.type(R.id.verificationEdit, backend.lastCode(mobile)!!)
        screen.tap(R.id.sign)
        waitUntil { screen.isFinishing }
        // Registration ends with LOGIN_SUCCESS as the result code and leaves the new user logged
        // in.
        assertEquals(RegisterActivity.LOGIN_SUCCESS, shadowOf(screen).resultCode)
        assertEquals(mobile, UserInfo2.userInfo!!.user_mobile)

        // Logging out first means the stored user checked at the end of the retrieval comes from
        // the password reset.
        UserInfo2.logOut()
        val retrieve = launch(RegisterActivity::class.java, RegisterActivity.getIntent(app, "password")).get()
        assertEquals("找回密码", retrieve.findViewById<TextView>(R.id.titleText).text.toString())
        retrieve.type(R.id.userNameEdit, mobile)
        retrieve.tap(R.id.verification)
        // In password mode the test waits for the already-registered toast before it reads the
        // issued code.
        waitUntil { toast() == "号码已被注册" }
        retrieve.type(R.id.verificationEdit, backend.lastCode(mobile)!!)
        retrieve.type(R.id.passwordEdit, "secret2")
        retrieve.tap(R.id.sign)
        waitUntil { retrieve.isFinishing }
        assertEquals("secret2", backend.user(mobile)!!.password)
        assertEquals(mobile, UserInfo2.userInfo!!.user_mobile)
        // Neither password may appear as a plain value in the location_sp preferences.
        assertTrue(app.getSharedPreferences("location_sp", 0).all.values.none { it == "secret1" || it == "secret2" })

        // a failed code request closes the waiting dialog
        val offline = launch(RegisterActivity::class.java, RegisterActivity.getIntent(app, "register")).get()
        offline.type(R.id.userNameEdit, mobile)
        // The backend is closed only after the number is typed, so the tap makes the failing
        // request.
        backend.close()
        offline.tap(R.id.verification)
        waitUntil { toast() == "网络异常，请稍后再试" }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun agreementIsRemembered() {
        val host = launch(PhoneLoginActivity::class.java).get()
        // A fresh host has no agreement flag. Clicking the dialog's yes button must run the
        // callback and also store the flag that getIsAgreement reads back.
        assertFalse(AgreementDialog.getIsAgreement(host))
        var agreed = false
        AgreementDialog.showDialog(host) { agreed = true }
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.yes).performClick()
        assertTrue(agreed)
        assertTrue(AgreementDialog.getIsAgreement(host))
    }
}
