/*
 * Runs as a foreground service with a low-importance notification and starts the location client
 * once, in onCreate. Each fix is first stored in a shared LiveData, which observe hands to
 * lifecycle owners, and is then uploaded when a user is logged in; the upload's result is ignored.
 * onDestroy stops the client and resets the stored fix to null, which observers do not receive.
 */
package com.renlalio.location.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.wayz.location.WzLocation
import com.wayz.location.WzLocationClient

/**
 * Takes fixes from the location SDK, publishes each to the observers and posts it to the backend,
 * which keeps it as the user's position and track.
 */
class LocationUpdateService : Service() {
    companion object {
        private const val CHANNEL = "location"
        /** The latest fix while the service runs; null once it stops. */
        private val location = MutableLiveData<WzLocation?>()

        fun startOneSelf(context: Context) {
            // A service started this way must call startForeground promptly; onCreate does that
            // before it starts the client.
            ContextCompat.startForegroundService(context, Intent(context, LocationUpdateService::class.java))
        }

        /**
         * Null values are filtered out, so observers see only real fixes, and a new observer gets
         * the latest fix at once.
         */
        fun observe(owner: LifecycleOwner, observer: (WzLocation) -> Unit) = location.observe(owner) { it?.let(observer) }
    }

    private var client: WzLocationClient? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Android 8 and later need a notification channel before a notification can be posted.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(NotificationChannel(CHANNEL, "位置共享", NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, CHANNEL)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        startForeground(1, builder.setSmallIcon(applicationInfo.icon).setContentTitle("正在与好友共享位置").build())
        client = WzLocationClient(this).apply { start { onLocation(it) } }
    }

    private fun onLocation(fix: WzLocation) {
        location.value = fix
        val user = UserInfo2.userInfo ?: return
        LocationNetworkUtil.sendPostSecret("https://backend.example/position/first/uploadPosition",
            mapOf("user_id" to user.user_id, "latitude" to fix.latitude, "longitude" to fix.longitude, "address" to fix.address), {}, {})
    }

    override fun onDestroy() {
        client?.stop()
        location.value = null
        super.onDestroy()
    }
}
