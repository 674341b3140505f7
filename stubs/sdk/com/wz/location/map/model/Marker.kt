// Stand-in for the map SDK's Marker (the map SDK, a renderer, is not rebuilt here): a marker kept
// by its map until removed, with its info window shown or not.
package com.wz.location.map.model

class Marker(val options: MarkerOptions, private val markers: MutableList<Marker>) {
    var isInfoWindowShown = false
        private set

    fun showInfoWindow() {
        isInfoWindowShown = true
    }

    fun hideInfoWindow() {
        isInfoWindowShown = false
    }

    fun remove() {
        markers.remove(this)
    }
}
