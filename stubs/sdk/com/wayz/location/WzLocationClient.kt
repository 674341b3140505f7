// Stand-in for the location SDK's client (a device service, not rebuilt here): fixes come from
// Android's LocationManager, the address from Android's Geocoder (the coordinates where it has none).
package com.wayz.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Geocoder
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import java.util.Locale

class WzLocationClient(private val context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var listener: LocationListener? = null

    @SuppressLint("MissingPermission")
    fun start(onLocation: (WzLocation) -> Unit) {
        val l = LocationListener { fix ->
            onLocation(WzLocation(fix).apply { address = addressOf(latitude, longitude) })
        }
        listener = l
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10_000L, 10f, l, Looper.getMainLooper())
    }

    fun stop() {
        listener?.let { manager.removeUpdates(it) }
    }

    private fun addressOf(latitude: Double, longitude: Double): String {
        val line = try {
            Geocoder(context, Locale.CHINA).getFromLocation(latitude, longitude, 1)?.firstOrNull()?.getAddressLine(0)
        } catch (e: Exception) {
            null
        }
        return line ?: String.format(Locale.US, "%.5f, %.5f", latitude, longitude)
    }
}
