// Stand-in for the Mapbox camera updates (the renderer is not rebuilt here), with the camera
// arithmetic of a 256-pixel-tile Web Mercator map.
package com.mapbox.mapboxsdk.camera

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tan

fun interface CameraUpdate {
    fun applyTo(map: MapboxMap)
}

object CameraUpdateFactory {
    fun newLatLng(latLng: LatLng) = CameraUpdate { it.target = latLng }

    fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate {
        it.target = latLng
        it.zoom = zoom
    }

    /** Centres on the bounds at the highest zoom that fits them, with [padding] pixels on each side. */
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate {
        fun y(lat: Double) = ln(tan(PI / 4 + Math.toRadians(lat) / 2)) / (2 * PI)
        val xSpan = (bounds.east - bounds.west) / 360
        val ySpan = y(bounds.north) - y(bounds.south)
        val w = max(it.width - 2 * padding, 1) / 256.0
        val h = max(it.height - 2 * padding, 1) / 256.0
        it.target = bounds.center
        it.zoom = min(22.0, min(if (xSpan > 0) log2(w / xSpan) else 22.0, if (ySpan > 0) log2(h / ySpan) else 22.0))
    }

    fun zoomBy(amount: Double) = CameraUpdate { it.zoom += amount }
}
