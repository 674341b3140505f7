package com.renlalio.location.activity

import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.WebViewActivity
import com.renlalio.baselibrary.ui.AgreementContentActivity
import com.renlalio.baselibrary.ui.AgreementType
import com.renlalio.location.R

class SettingActivity : AppCompatActivity(R.layout.activity_list) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rows = findViewById<LinearLayout>(R.id.listRows)
        rows.addRow("设置")
        rows.addRow("用户服务协议") { startActivity(AgreementContentActivity.getIntent(this, AgreementType.fuwu)) }
        rows.addRow("隐私政策") { WebViewActivity.gotoPrivacyPolicy(this) }
        rows.addRow("当前版本：${BaseConstant.versionName}")
    }
}
