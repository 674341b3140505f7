// Stand-in for the map SDK's PolylineOptions (the map SDK, a renderer, is not rebuilt here).
package com.wz.location.map.model

class PolylineOptions {
    val points = mutableListOf<LatLng>()
    var color = 0
    var width = 0f

    fun addAll(points: List<LatLng>) = apply { this.points.addAll(points) }
    fun color(color: Int) = apply { this.color = color }
    fun width(width: Float) = apply { this.width = width }
}
