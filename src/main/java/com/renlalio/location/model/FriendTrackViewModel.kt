/*
 * Fetches a friend's track for a time window from the backend and turns each element of the
 * answer's data array into a TrackPoint through Gson. Only one request is kept at a time: a new
 * call cancels the one before it, and clearing the view model cancels the last one.
 */
package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import org.json.JSONObject

class FriendTrackViewModel : ViewModel() {
    class TrackPoint(val latitude: String = "0", val longitude: String = "0", val time: Long = 0)

    private var track: StringRequest? = null

    /** Fetches friendId's positions between start and end (epoch ms), oldest first. */
    fun requestTrack(userId: Int, friendId: Int, start: Long, end: Long,
                     successAction: (List<TrackPoint>) -> Unit, failAction: (String) -> Unit) {
        track?.cancel()
        track = LocationNetworkUtil.sendPostSecret("https://backend.example/position/first/trackList",
            mapOf("user_id" to userId, "friend_id" to friendId, "start_time" to start, "end_time" to end), {
                try {
                    val array = JSONObject(it).getJSONArray("data")
                    val gson = Gson()
                    // A missing data array or any malformed element ends in failAction rather than
                    // a partial list.
                    successAction((0 until array.length()).map { i -> gson.fromJson(array.getString(i), TrackPoint::class.java) })
                } catch (e: Exception) {
                    failAction("获取轨迹失败")
                }
            }, {
                eLog(this, it, "轨迹")
                failAction("获取轨迹失败")
            })
    }

    override fun onCleared() {
        super.onCleared()
        track?.cancel()
    }
}
