// Stand-in for the Mapbox LatLngBounds (the map renderer is not rebuilt here): the box around points.
package com.mapbox.mapboxsdk.geometry

class LatLngBounds(val south: Double, val west: Double, val north: Double, val east: Double) {
    val center: LatLng get() = LatLng((south + north) / 2, (west + east) / 2)

    class Builder {
        private val points = mutableListOf<LatLng>()

        fun includes(latLngs: List<LatLng>) = apply { points.addAll(latLngs) }

        fun build() = LatLngBounds(points.minOf { it.latitude }, points.minOf { it.longitude },
            points.maxOf { it.latitude }, points.maxOf { it.longitude })
    }
}
