// Stand-in for the location SDK (a device service, not rebuilt here): a fix is an Android Location
// with the address the SDK adds.
package com.wayz.location

import android.location.Location

class WzLocation(location: Location) : Location(location) {
    var address: String? = null
}
