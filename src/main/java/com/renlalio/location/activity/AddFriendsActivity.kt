/*
 * Sends a friend request by phone number, or shares an invite link through another app. The number
 * can be typed in, or picked from contacts after a runtime READ_CONTACTS grant, with
 * onActivityResult writing the chosen number into the input field. The add button validates the
 * input. It then either sets showAddFriendDialog and closes, or passes through vipFun and the
 * confirmation sheet before calling HomeViewModel. The share button fetches a link from
 * MyViewModel and sends it with ACTION_SEND once the same sheet is confirmed.
 */
package com.renlalio.location.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.yanzhenjie.permission.AndPermission
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.OneClickLogin
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.formatPhoneNum
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.model.MyViewModel
import com.renlalio.location.vipFun

/**
 * Both layouts must contain every view id looked up below, because the lookups are used without
 * null checks.
 */
class AddFriendsActivity : AppCompatActivity(if (PagerEnum.payAndFriendsNewSwitch) R.layout.activity_add_friends_new else R.layout.activity_add_friends) {
    companion object {
        /**
         * Extra key written by getIntent and read back by isShowWechatDialog.
         */
        private const val SHOW_WECHAT = "wechat_sss"
        /**
         * Request code for the contacts picker, matched again in onActivityResult.
         */
        private const val PICK_PHONE_CODE: Int = 999
        /**
         * Lives in the companion object, so it outlives this activity; it is set to true just
         * before finish() when a non-VIP user is diverted.
         */
        val showAddFriendDialog by lazy { MutableLiveData<Boolean>() }
        fun getIntent(context: Context, showWechatDialog: Boolean = false): Intent {
            return Intent(context, AddFriendsActivity::class.java).apply {
                putExtra(SHOW_WECHAT, showWechatDialog)
            }
        }
    }

    /**
     * Stays null until UserInfo2 emits a user. The add button refuses to send while it is null.
     */
    private var userId: Int? = null
    /**
     * Lazy, so the intent is read only when first used, which happens inside onCreate.
     */
    private val isShowWechatDialog by lazy { intent?.getBooleanExtra(SHOW_WECHAT, false) ?: false }
    internal val loadingDialog by lazy { LoadingDialog(this) }
    internal val homeViewModel by lazy { ViewModelProvider(this).get(HomeViewModel::class.java) }
    internal val myViewModel by lazy { ViewModelProvider(this).get(MyViewModel::class.java) }

    /**
     * Built once and reused. On the "_vivo" channel with freeuseSwitch on, the text of R.id.wenan
     * is replaced. The confirm listener is attached separately by addFriend.
     */
    private val openWechatDialog by lazy {
        BottomSheetDialog(this).apply {
            setContentView(R.layout.dialog_open_wechat_tip)
            if (BaseConstant.channel == "_vivo" && PagerEnum.freeuseSwitch) {
                val view = findViewById<TextView>(R.id.wenan)
                view?.text = "3、对方需要下载授权本软件才可定位,若对方没有下载本软件,建议您邀请对方下载。"
            }
            findViewById<View>(R.id.cancel)?.setOnClickListener {
                dismiss()
            }
        }
    }


    /**
     * This holds a builder, so each show() creates a new dialog; the positive button only closes
     * it.
     */
    private val tipDialog by lazy {
        AlertDialog.Builder(this)
            .setMessage("手机号码格式不正确")
            .setPositiveButton("确定") { _, _ ->

            }
    }

    /**
     * These lookups resolve on first access in initListener, after super.onCreate has inflated the
     * layout given to the constructor.
     */
    private val toContact by lazy { findViewById<View>(R.id.toContact) }
    private val addFriendBtn by lazy { findViewById<View>(R.id.addFriendBtn) }
    private val inputPhoneNumber by lazy { findViewById<EditText>(R.id.inputPhoneNumber) }
    private val addWechatFriend by lazy { findViewById<View>(R.id.addWechatFriend) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Can fire more than once. A null user starts one-click login and closes this screen.
        UserInfo2.observe(this) {
            userId = it?.user_id
            if (userId == null) {
                OneClickLogin(this).getLoginToken()
                finish()
            }
        }
        initListener()
    }

    private fun initListener() {
        toContact.setOnClickListener {
            clickStatistics("21002_importaddressbook")
            AndPermission.with(this)
                .runtime()
                .permission(Manifest.permission.READ_CONTACTS)
                .onGranted {
                    val intent = Intent(Intent.ACTION_PICK).apply {
                        addCategory(Intent.CATEGORY_DEFAULT)
                        type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
                    }
                    startActivityForResult(intent, PICK_PHONE_CODE)
                }
                .onDenied {
                    toast("缺少权限无法使用")
                }
                .start()
        }

        addFriendBtn.setOnClickListener {
            // Local copy, so the mutable field can be smart-cast to non-null.
            val userId = userId
            if (userId == null) {
                toast("获取用户id失败")
                return@setOnClickListener
            }
            val friendPhone = inputPhoneNumber.text.toString()
            if (friendPhone.isBlank()) {
                toast("请输入手机号码")
                return@setOnClickListener
            }
            // The digit check runs before the length check. "138-0013-8000" fails here, while a
            // 12-digit string reaches the length message.
            if (!friendPhone.all { it in '0'..'9' }) {
                toast("请输入正确的手机号")
                return@setOnClickListener
            }
            if (friendPhone.length != 11) {
                toast("请输入11位手机号码")
                return@setOnClickListener
            }
            clickStatistics("21001_location_addlocation")
            // Non-VIP users with alertSwitch on send no request; they are handed to
            // showAddFriendDialog and this screen closes.
            if (!UserInfo2.isVipEquity() && PagerEnum.alertSwitch.state) {
                showAddFriendDialog.value = true
                finish()
                return@setOnClickListener
            }

            vipFun {
                addFriend {
                    loadingDialog.setTitleText("请稍后...").show()
                    // Both the success and failure callbacks dismiss the loading dialog.
                    homeViewModel.requestAddFriends(userId, friendPhone, {
                        toast("好友申请信息发送成功")
                        loadingDialog.dismiss()
                    }, {
                        toast(it)
                        loadingDialog.dismiss()
                    }
                    )
                }
            }
        }

        addWechatFriend.setOnClickListener {
            clickStatistics("21003_add_wxfriend")
            vipFun {
                loadingDialog.show()
                // The loading dialog is dismissed before the confirmation sheet appears; the link
                // is shared only if the user confirms.
                myViewModel.requestShareLink({ url ->
                    loadingDialog.dismiss()
                    addFriend {
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.putExtra(Intent.EXTRA_TEXT, url)
                        intent.type = "text/plain"
                        startActivity(intent)
                    }
                }, {
                    loadingDialog.dismiss()
                    toast(it)
                })
            }
        }

        // Comes from getIntent(showWechatDialog = true). It must run after the listener above is
        // registered, or performClick does nothing.
        if (isShowWechatDialog) {
            addWechatFriend.performClick()
        }
    }

    /**
     * Shows the sheet and replaces the confirm listener on every call, so only the latest action
     * runs; the sheet closes after the action.
     */
    internal fun addFriend(action: () -> Unit) {
        openWechatDialog.show()
        openWechatDialog.findViewById<View>(R.id.confirm)?.setOnClickListener {
            action.invoke()
            openWechatDialog.dismiss()
        }
    }


    @SuppressLint("Range")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other request codes are ignored.
        if (requestCode == PICK_PHONE_CODE && resultCode == Activity.RESULT_OK) {
            val contactData = data?.data
            contactData?.let {
                val cursor = contentResolver.query(it, null, null, null, null)
                // With an empty cursor or a missing column, getString throws. The catch below
                // turns that into a toast.
                cursor?.moveToFirst()
                if (cursor != null) {
                    try {
                        val name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        val phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                        iLog("$name,$phoneNumber", "选择了联系人")
                        val friendPhone = phoneNumber.formatPhoneNum()
                        // Accepts exactly 11 characters starting with '1', such as "13800138000".
                        // Anything else clears the field and shows tipDialog.
                        if (friendPhone.length == 11 && friendPhone[0] == '1') {
                            inputPhoneNumber.setText(friendPhone)
                        } else {
                            inputPhoneNumber.setText("")
                            tipDialog.show()
                        }
                    } catch (e: Exception) {
                        toast("获取手机号失败")
                    } finally {
                        // Runs on both the success and failure paths, so the cursor is always
                        // released.
                        cursor.close()
                    }
                }
            }
        }
    }
}
