// Stand-in for the map SDK's Polyline (the map SDK, a renderer, is not rebuilt here): a line kept
// by its map until removed.
package com.wz.location.map.model

class Polyline(val options: PolylineOptions, private val polylines: MutableList<Polyline>) {
    fun remove() {
        polylines.remove(this)
    }
}
