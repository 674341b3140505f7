/*
 * Shows one user's recorded movement track on a map for a chosen time window. The window comes
 * from date-then-time pickers and is clamped by setStartTimeValue and setEndTimeValue. When the
 * map is ready or the button is tapped, updateTrack asks FriendTrackViewModel for points, converts
 * them to map coordinates and passes them to drawTrack. drawTrack clears the markers and polyline
 * left by the previous draw, draws new ones and fits the camera. If no points come back, a dialog
 * offers to share an invite link instead.
 */
package com.renlalio.location.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.wz.location.map.model.Marker
import com.wz.location.map.model.MarkerOptions
import com.wz.location.map.model.Polyline
import com.wz.location.map.model.PolylineOptions
import com.wz.location.map.view.WZMap
import com.renlalio.baselibrary.MyDialog
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.longToast
import com.renlalio.baselibrary.utils.toast
import com.renlalio.baselibrary.widget.ActionBar
import com.renlalio.location.R
import com.renlalio.location.fragment.DatePickerFragment
import com.renlalio.location.fragment.TimePickerFragment
import com.renlalio.location.model.FriendTrackViewModel
import com.renlalio.location.model.MyViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

class FriendTrackActivity : AppCompatActivity(R.layout.activity_friend_track) {

    companion object {
        private const val FRIEND_ID_KEY = "friend_key"
        /**
         * Builds the only intent this screen reads. The id is stored under FRIEND_ID_KEY, and
         * friendId falls back to 0 when the extra is absent.
         */
        fun getIntent(context: Context, friendId: Int): Intent {
            val intent = Intent(context, FriendTrackActivity::class.java)
            intent.putExtra(FRIEND_ID_KEY, friendId)
            return intent
        }
    }

    private val friendId by lazy { intent.getIntExtra(FRIEND_ID_KEY, 0) }
    private val friendTrackViewModel by lazy {
        ViewModelProvider(this).get(
            FriendTrackViewModel::class.java
        )
    }
    private var mapboxMap: MapboxMap? = null
    private var startTimeValue = 0L
    private var endTimeValue = 0L
    private val markers = arrayListOf<Marker>()
    /**
     * Holds the polyline from the last successful draw so the next draw can remove it.
     */
    private var polyline: Polyline? = null
    private val timePickerDialog by lazy { TimePickerFragment() }
    private lateinit var datePickerDialog: DatePickerFragment
    private val myViewModel by lazy { ViewModelProvider(this).get(MyViewModel::class.java) }
    private val loadingDialog by lazy { LoadingDialog(this).apply { setTitleText("请稍后...") } }
    /**
     * Shared by every chooseDate call, so fields a pick does not set (seconds, milliseconds) carry
     * over from the first creation of the calendar or the previous pick.
     */
    private val calendar by lazy { Calendar.getInstance() }

    private val notTrackDialog by lazy {
        MyDialog(this).apply {
            setTitle("当前时间段没有运动轨迹")
            setContextText(
                "请查看其他时间段，或排查如下原因：\n" +
                        "1、没有在后台运行APP\n" +
                        "2、没有开启定位权限\n" +
                        "3、没有联网"
            )
            // On confirm, requests a share string and sends it with ACTION_SEND to an explicit
            // component in another app. If starting that activity throws (for example, the app is
            // not installed), it opens AddFriendsActivity instead. On failure the loading dialog
            // is closed and the error text is toasted.
            setConfirmAction {
                loadingDialog.show()
                myViewModel.requestShareLink({ shareStr ->
                    loadingDialog.dismiss()
                    val intent = Intent()
                    intent.component =
                        ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
                    intent.action = Intent.ACTION_SEND
                    intent.putExtra(Intent.EXTRA_TEXT, shareStr)
                    intent.putExtra("Kdescription", shareStr)
                    try {
                        startActivity(intent)
                    } catch (e: Exception) {
                        startActivity(AddFriendsActivity.getIntent(this@FriendTrackActivity, true))
                    }
                }, {
                    loadingDialog.dismiss()
                    toast(this@FriendTrackActivity, it)
                })
            }
            setCancelText("知道了")
            setConfirmText("去邀请")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // WZMap needs the saved state and the lifecycle calls forwarded below. updateTrack only
        // runs from the ready callback once mapboxMap exists for camera moves.
        findViewById<WZMap>(R.id.wzMap).onCreate(savedInstanceState)
        findViewById<WZMap>(R.id.wzMap).setMapReadyListener {
            mapboxMap = findViewById<WZMap>(R.id.wzMap).getMapboxMap()
            updateTrack()
        }
        datePickerDialog = DatePickerFragment()
        val userInfo = UserInfo2.getUserInfo()
        // The title changes only when the tracked id equals the logged-in user's id.
        if (userInfo != null && friendId == userInfo.user_id) {
            findViewById<ActionBar>(R.id.myActionBar).setTitle("自己的轨迹")
        }
        initListener()
        // End must be set before start. setStartTimeValue compares against endTimeValue, which is
        // 0 at this point. If start were set first, it would be clamped to one hour before 0. With
        // end = now, start = now − 24h passes the one-hour check unchanged.
        setEndTimeValue(System.currentTimeMillis())
        setStartTimeValue(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))
    }


    private fun initListener() {
        findViewById<TextView>(R.id.startTime)
            .setOnClickListener {
                chooseDate {
                    setStartTimeValue(it)
                }
            }
        findViewById<TextView>(R.id.endTime)
            .setOnClickListener {
                chooseDate {
                    setEndTimeValue(it)
                }
            }
        findViewById<TextView>(R.id.getTrackBtn)
            .setOnClickListener {
                updateTrack()
            }
    }

    /**
     * Reads startTimeValue and endTimeValue when it runs, not when the listener was registered.
     * The button is disabled until either callback fires, which stops overlapping requests from
     * the button. Without a logged-in user, no request is made.
     */
    private fun updateTrack() {
        val currentUserInfo = UserInfo2.getUserInfo()
        if (currentUserInfo != null) {
            val uid = currentUserInfo.user_id
            findViewById<TextView>(R.id.getTrackBtn).isEnabled = false
            friendTrackViewModel.requestTrack(
                uid,
                friendId,
                startTimeValue,
                endTimeValue,
                {
                    findViewById<TextView>(R.id.getTrackBtn).isEnabled = true
                    // Skip points lying exactly at (0, 0)
                    val trackPoints = it.map { point ->
                        LatLng(point.latitude.toDouble(), point.longitude.toDouble())
                    }.filter { latLng ->
                        !(latLng.latitude == 0.0 && latLng.longitude == 0.0)
                    }
                    drawTrack(trackPoints)
                },
                {
                    findViewById<TextView>(R.id.getTrackBtn).isEnabled = true
                }
            )
        } else {
            toast(this, "未登录，请先登录。")
        }
    }

    /**
     * Each call replaces the listeners on the same two picker fragments, so only the latest
     * timeCall receives the result. Cancelling either picker leaves the time unchanged.
     */
    private fun chooseDate(timeCall: (Long) -> Unit) {
        datePickerDialog.show(supportFragmentManager, null)
        // The date callback opens the time picker, and only a completed time choice reports a
        // value. Seconds and milliseconds are kept from when calendar was first created or last set.
        datePickerDialog.setOnDateSetListener { year, month, dayOfMonth ->
            timePickerDialog.show(supportFragmentManager, null)
            timePickerDialog.setOnTimeSetListener { hour, minute ->

                calendar.set(Calendar.YEAR, year)
                // Calendar.MONTH is zero-based, so the month from the picker is passed through as
                // given; adding 1 here would shift dates by a month.
                calendar.set(Calendar.MONTH, month)
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                timeCall.invoke(calendar.timeInMillis)
            }
        }
    }

    /**
     * Empty and single-point results return early. The previous track's markers and line therefore
     * stay on the map in those cases.
     */
    private fun drawTrack(latLngList: List<LatLng>) {
        if (latLngList.isEmpty()) {
            notTrackDialog.show()
            return
        } else if (latLngList.size == 1) {
            // A single point gets a fixed zoom of 15 because bounds built from one point have no
            // extent.
            mapboxMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngList.first(), 15.0))
            toast(this, "只查询到一条记录无法绘制轨迹")
            return
        } else {
            // Fits all points with 100 px padding, then zooms out two more levels. This leaves
            // room around the line for the start and end info windows.
            mapboxMap?.moveCamera(
                CameraUpdateFactory.newLatLngBounds(
                    LatLngBounds.Builder().includes(latLngList).build(),
                    100
                )
            )
            mapboxMap?.moveCamera(CameraUpdateFactory.zoomBy(-2.0))
        }

        // Only the start and end markers and the line recorded by the previous draw are kept here,
        // and they are removed before new ones are added.
        for (marker in markers) {
            marker.remove()
        }
        markers.clear()
        polyline?.remove()
        // The points are copied into the WZMap LatLng type, and the line is semi-transparent red
        // and 10 px wide.
        val polylineOptions = PolylineOptions()
            .addAll(latLngList.map { latLng ->
                com.wz.location.map.model.LatLng(
                    latLng.latitude,
                    latLng.longitude
                )
            })
            .color(0xaaff0000.toInt())
            .width(10f)
        polyline = findViewById<WZMap>(R.id.wzMap).addPolyline(polylineOptions)

        // Marker titles show the requested window's start and end times, not the timestamps of the
        // first and last points.
        val dateFormat = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)

        val start = com.wz.location.map.model.LatLng(
            latLngList.first().latitude,
            latLngList.first().longitude
        )
        val end = com.wz.location.map.model.LatLng(
            latLngList.last().latitude,
            latLngList.last().longitude
        )
        val endMarkerOptions = MarkerOptions()
            .position(end)
            .icon(BitmapFactory.decodeResource(resources, R.mipmap.ic_location_3))
            .title("终点 ${dateFormat.format(endTimeValue)}")
        // The end marker is added before the start marker. If the info windows overlap, the start
        // marker's window may end up drawn on top.
        val endMarker = findViewById<WZMap>(R.id.wzMap).addMarker(endMarkerOptions)
        endMarker.showInfoWindow()
        markers.add(endMarker)
        val startMarkerOptions = MarkerOptions()
            .position(start)
            .icon(BitmapFactory.decodeResource(resources, R.mipmap.ic_location_1))
            .title("起点 ${dateFormat.format(startTimeValue)}")
        val startMarker = findViewById<WZMap>(R.id.wzMap).addMarker(startMarkerOptions)
        startMarker.showInfoWindow()
        markers.add(startMarker)
        // Reassigned on every draw. The handler toggles the tapped marker's info window and
        // returns true to mark the tap as handled.
        findViewById<WZMap>(R.id.wzMap)?.setOnMarkerClickListener {
            if (it?.isInfoWindowShown == true) {
                it.hideInfoWindow()
            } else {
                it?.showInfoWindow()
            }
            true
        }
    }

    /**
     * Start must be at least one hour before the current end. For example, with end 18:00 and a
     * chosen 17:30, start becomes 17:00 and a long toast explains the change.
     */
    private fun setStartTimeValue(time: Long) {
        var start = time
        if (start > endTimeValue - TimeUnit.HOURS.toMillis(1)) {
            longToast(this, "选择的开始时间必须小于结束时间一小时，已自动设为结束时间前一小时。")
            start = endTimeValue - TimeUnit.HOURS.toMillis(1)
        }
        startTimeValue = start
        findViewById<TextView>(R.id.startTime)?.text =
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(startTimeValue)
    }

    /**
     * End never goes past now and must be after start. Both failing cases fall back to the current
     * time, not to start plus one hour. For example, with start 10:00 and a chosen 09:00, end
     * becomes now.
     */
    private fun setEndTimeValue(time: Long) {
        var end = time
        if (end <= startTimeValue) {
            longToast(this, "选择的结束时间必须大于开始时间，已自动设为当前时间。")
            end = System.currentTimeMillis()
        } else if (end > System.currentTimeMillis()) {
            longToast(this, "选择的结束时间必须小于等于当前时间，已自动设为当前时间。")
            end = System.currentTimeMillis()
        }

        endTimeValue = end
        findViewById<TextView>(R.id.endTime)?.text =
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(endTimeValue)
    }

    override fun onStart() {
        super.onStart()
        // onStart, onResume, onPause, onStop and onDestroy are each forwarded to WZMap after the
        // super call so the map view follows this activity's lifecycle.
        findViewById<WZMap>(R.id.wzMap)?.onStart()
    }

    override fun onResume() {
        super.onResume()
        findViewById<WZMap>(R.id.wzMap)?.onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<WZMap>(R.id.wzMap)?.onPause()
    }

    override fun onStop() {
        super.onStop()
        findViewById<WZMap>(R.id.wzMap)?.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<WZMap>(R.id.wzMap)?.onDestroy()
    }
}
