// Stand-in for the Mapbox map (the renderer is not rebuilt here): it keeps the camera.
package com.mapbox.mapboxsdk.maps

import com.mapbox.mapboxsdk.camera.CameraUpdate
import com.mapbox.mapboxsdk.geometry.LatLng

class MapboxMap {
    var target = LatLng(0.0, 0.0)
    var zoom = 2.0
    var width = 512
        private set
    var height = 512
        private set

    fun setSize(width: Int, height: Int) {
        if (width > 0 && height > 0) {
            this.width = width
            this.height = height
        }
    }

    fun moveCamera(update: CameraUpdate) = update.applyTo(this)
}
