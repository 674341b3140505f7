package com.renlalio.location.activity

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import org.json.JSONObject

class SendFeedbackActivity : AppCompatActivity(R.layout.activity_send_feedback) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.feedbackSend).setOnClickListener {
            val content = findViewById<EditText>(R.id.feedbackText).text.toString()
            if (content.isBlank()) {
                toast(this, "请输入反馈内容")
                return@setOnClickListener
            }
            LocationNetworkUtil.sendPostSecret("https://api.example/usercenter/position/feedback", mapOf(
                "user_id" to (UserInfo2.userInfo?.user_id ?: 0), "content" to content,
                "contact" to findViewById<EditText>(R.id.feedbackContact).text.toString()), {
                val json = JSONObject(it)
                if (json.getInt("code") == 200) {
                    toast(this, "感谢您的反馈")
                    finish()
                } else {
                    toast(this, json.getString("msg"))
                }
            }, { toast(this, "提交失败，请稍后再试") })
        }
    }
}
