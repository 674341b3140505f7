package com.renlalio.location.bean

/** The last position saved on this device. */
class MyLocation(val latitude: Double, val longitude: Double, val address: String)
