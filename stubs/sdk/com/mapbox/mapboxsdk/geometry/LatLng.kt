// Stand-in for the Mapbox LatLng (the map renderer is not rebuilt here).
package com.mapbox.mapboxsdk.geometry

data class LatLng(val latitude: Double, val longitude: Double)
