// Stand-in for the map SDK's LatLng (the map SDK, a renderer, is not rebuilt here).
package com.wz.location.map.model

data class LatLng(val latitude: Double, val longitude: Double)
