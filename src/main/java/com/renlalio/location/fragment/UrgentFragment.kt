/*
 * Offers one button that builds a help message from the location LocationFragment last stored. It
 * hands the message to the system share chooser, so the user picks the app that sends it.
 */
package com.renlalio.location.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R

/** The urgent tab: one help button that shares the last saved location. */
class UrgentFragment : Fragment(R.layout.fragment_urgent) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.urgentHelp).setOnClickListener {
            // With no stored location yet, only a toast is shown and nothing is shared.
            val location = LocationFragment.getLastLocation() ?: return@setOnClickListener toast("暂无位置信息，请开启定位后再试")
            val text = "紧急求助！我现在在：${location.address}（纬度${location.latitude}，经度${location.longitude}）"
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "发送求助"))
        }
    }
}
