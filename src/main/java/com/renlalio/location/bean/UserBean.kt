package com.renlalio.location.bean

/** A friend (or the user's own entry) as the backend's friend list gives it. */
class UserBean {
    var user_id: Int = 0
    var remark: String = ""
    var place_str: String? = ""
    var latitude: String = "0"
    var longitude: String = "0"
    var create_time: String = ""

    /** Whether this friend may see the user's position. */
    var permission: Boolean = true

    /** Where the user is shown: changes whenever the place or the position does. */
    val address: String get() = "$place_str@$latitude,$longitude"

    fun friendHavePermission(): Boolean = permission

    fun permissionToInt(permit: Boolean): Int = if (permit) 1 else 0
}
