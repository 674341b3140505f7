// Stand-in for the map SDK's MarkerOptions (the map SDK, a renderer, is not rebuilt here).
package com.wz.location.map.model

import android.graphics.Bitmap

class MarkerOptions {
    var position: LatLng? = null
    var icon: Bitmap? = null
    var title: String? = null

    fun position(position: LatLng) = apply { this.position = position }
    fun icon(icon: Bitmap) = apply { this.icon = icon }
    fun title(title: String) = apply { this.title = title }
}
