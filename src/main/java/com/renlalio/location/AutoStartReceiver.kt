/*
 * Starts the location update service whenever a broadcast reaches this receiver, provided coarse
 * location permission is granted; the intent itself is never inspected.
 */
package com.renlalio.location

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.renlalio.location.service.LocationUpdateService

class AutoStartReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return
        // Without coarse location permission nothing happens, and the broadcast is ignored.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            LocationUpdateService.startOneSelf(context)
        }
    }
}
