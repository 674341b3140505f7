/*
 * Drives the add-friends and messages screens against BackendStub. It covers refusals for bad
 * numbers and the non-member route to OpenMemberActivity or to a dialog flag. It also covers
 * sending an invitation as a member, accepting it as the invitee, filling the number from a picked
 * contact, and sharing the WeChat invitation text.
 */
package com.renlalio.location

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.renlalio.location.activity.AddFriendsActivity
import com.renlalio.location.activity.OpenMemberActivity
import com.renlalio.location.fragment.MessageFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class FriendsTest : AppTest() {
    /**
     * Answers every query with one row whose number is the last path segment of the URI, so a test
     * picks any number by putting it in the returned data URI.
     */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply { addRow(arrayOf("朋友", uri.lastPathSegment)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    private fun addFriends() = launch(AddFriendsActivity::class.java).get()

    private fun confirmSheet() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()

    @Test
    fun addFriendByNumberAndAccept() {
        backend.userOrNew("13900000002")
        login("13800000001")
        val screen = addFriends()
        // Each pair is an input and the toast expected when it is refused: empty, with letters,
        // and too short.
        for ((input, refusal) in listOf("" to "请输入手机号码", "1380000abcd" to "请输入正确的手机号", "1380000" to "请输入11位手机号码")) {
            screen.type(R.id.inputPhoneNumber, input)
            screen.tap(R.id.addFriendBtn)
            assertEquals(refusal, toast())
        }
        screen.type(R.id.inputPhoneNumber, "13900000002")
        screen.tap(R.id.addFriendBtn)
        // For a non-member with alert off, the button opens OpenMemberActivity.
        assertEquals(OpenMemberActivity::class.java, nextActivity(screen))

        // With alert on, a non-member instead sets showAddFriendDialog and the screen finishes;
        // the flag is reset so later steps do not see it.
        switches(alert = true)
        screen.tap(R.id.addFriendBtn)
        assertEquals(true, AddFriendsActivity.showAddFriendDialog.value)
        assertTrue(screen.isFinishing)
        AddFriendsActivity.showAddFriendDialog.value = false

        member("13800000001")
        val paid = addFriends()
        paid.type(R.id.inputPhoneNumber, "13900000002")
        paid.tap(R.id.addFriendBtn)
        // The invitation is sent only after the sheet is confirmed.
        confirmSheet()
        waitUntil { toast() == "好友申请信息发送成功" }

        // Logged in as the invitee, the list shows one row whose text begins with the inviter's
        // number.
        login("13900000002")
        val messages = host(MessageFragment())
        val list = messages.requireView().findViewById<LinearLayout>(R.id.messageList)
        waitUntil { list.childCount == 1 }
        assertEquals("13800000001 请求与你共享位置", list.getChildAt(0).findViewById<TextView>(R.id.inviteText).text.toString())
        list.getChildAt(0).findViewById<View>(R.id.inviteAccept).performClick()
        waitUntil { toast() == "已添加好友" && list.childCount == 0 }
        val a = backend.user("13800000001")!!.id
        val b = backend.user("13900000002")!!.id
        // Accepting must record the friendship in both directions.
        assertTrue(backend.friendships[a]!!.containsKey(b) && backend.friendships[b]!!.containsKey(a))
    }

    @Test
    fun numberFromContacts() {
        // Registered under the contacts authority, so the picked URI resolves to Contacts.
        Robolectric.buildContentProvider(Contacts::class.java).create("com.android.contacts")
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS)
        login("13800000001")
        val screen = addFriends()
        screen.tap(R.id.toContact)
        waitUntil { shadowOf(screen).peekNextStartedActivityForResult() != null }
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        fun choose(number: String) = shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://com.android.contacts/data/phones/" + Uri.encode(number))))
        // A formatted number comes back as its 11 digits, without the country prefix and
        // separators.
        choose("+86 138-0000-0002")
        assertEquals("13800000002", screen.findViewById<EditText>(R.id.inputPhoneNumber).text.toString())
        // A number that cannot become a mobile number clears the field and shows a dialog.
        choose("0571-8888")
        assertEquals("", screen.findViewById<EditText>(R.id.inputPhoneNumber).text.toString())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun wechatInvitationSharesTheLink() {
        member("13800000001")
        val screen = addFriends()
        screen.tap(R.id.addWechatFriend)
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.wenan) != null }
        confirmSheet()
        val share = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text must hold the app title and a download link under the backend's URL.
        assertEquals("朋友定位\n\n和好友互相查看位置，下载地址：${backend.url}/download", share.getStringExtra(Intent.EXTRA_TEXT))
    }
}
