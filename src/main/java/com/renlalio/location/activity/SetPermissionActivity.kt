package com.renlalio.location.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R

/** Whether location permission is granted; a tap asks for it, or, once refused, opens the app's settings. */
class SetPermissionActivity : AppCompatActivity(R.layout.activity_list) {
    private lateinit var state: TextView
    private var refused = false

    private fun granted() = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rows = findViewById<LinearLayout>(R.id.listRows)
        rows.addRow("权限设置")
        state = rows.addRow("") {
            when {
                granted() -> toast("定位权限已开启")
                refused -> startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
                else -> ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), 1)
            }
        }
        rows.addRow("定位权限用于与好友共享您的位置，并记录运动轨迹。")
    }

    override fun onResume() {
        super.onResume()
        state.text = if (granted()) "定位权限：已开启" else "定位权限：未开启，点击开启"
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        refused = !granted()
        onResume()
    }
}
