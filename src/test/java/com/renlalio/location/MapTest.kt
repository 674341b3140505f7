/*
 * Checks the location pipeline and the map tab, using Robolectric shadows for LocationManager and
 * dialogs and the backend stub from AppTest. One test follows a simulated GPS fix from the boot
 * broadcast through the service to the fragment's place card and the backend's positions. Another
 * covers the friend markers, the my-location button, the VIP guard in front of tracks, and the
 * tab's rebuild after detach and attach. friendTrack draws a friend's track from positions placed
 * in the backend and checks the time-range rules. Those rules are entered through the date and
 * time pickers, which the pick helper drives in order.
 */
package com.renlalio.location

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.mapbox.mapboxsdk.geometry.LatLng
import com.renlalio.baselibrary.MyDialog
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.activity.OpenMemberActivity
import com.renlalio.location.dialog.PayTipDialog
import com.renlalio.location.fragment.LocationFragment
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.service.LocationUpdateService
import com.wz.location.map.view.WZMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class MapTest : AppTest() {
    /**
     * A getter, not a stored value, so each use fetches the service from the current application.
     */
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Builds a GPS-provider fix at the given coordinates, stamped with the current time.
     */
    private fun fix(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        time = System.currentTimeMillis()
    }

    /**
     * Grants coarse and fine location together; tests call it partway through so that the earlier
     * steps run without location permissions.
     */
    private fun grantLocation() = shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION,
        android.Manifest.permission.ACCESS_FINE_LOCATION)

    @Test
    fun locationUpdatesReachTheMapAndTheBackend() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(ComponentName(app, AutoStartReceiver::class.java)))
        idle()
        // Without location permissions the boot broadcast starts no service; after grantLocation
        // the same broadcast starts LocationUpdateService.
        assertNull(shadowOf(app).nextStartedService)
        grantLocation()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(ComponentName(app, AutoStartReceiver::class.java)))
        idle()
        assertEquals(LocationUpdateService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        login("13800000001")
        val map = host(LocationFragment())
        val service = Robolectric.buildService(LocationUpdateService::class.java).create()
        // The fix must reach the card, formatted to five decimals (30.25 shows as 30.25000), and
        // exactly one position must reach the backend; the wait needs both conditions.
        shadowOf(locationManager).simulateLocation(fix(30.25, 120.16))
        val card = map.requireView().findViewById<TextView>(R.id.cardPlace)
        waitUntil { card.text.toString() == "当前位置：30.25000, 120.16000" && backend.positions.size == 1 }
        assertEquals(30.25, LocationFragment.getLastLocation()!!.latitude, 1e-9)
        assertEquals(120.16, backend.positions[0].longitude, 1e-9)
        service.destroy()
    }

    @Test
    fun mapTabShowsFriendsAndGuardsTheirTracks() {
        // The friend's position is placed before login, so the friend's marker has a location to
        // use.
        backend.positions.add(com.renlalio.backend.BackendStub.Position(backend.userOrNew("13900000002").id, 31.2, 121.4, "上海", System.currentTimeMillis()))
        val me = login("13800000001")
        backend.befriend(backend.user("13800000001")!!, backend.user("13900000002")!!)
        val map = host(LocationFragment())
        ViewModelProvider(map.requireActivity())[HomeViewModel::class.java].requestFriendData(me.user_id)
        val wzMap = map.requireView().findViewById<WZMap>(R.id.wzMap)
        // There are two markers: the user's own, titled 我自己, and the friend's, titled by the
        // friend's number. All info windows start open, and clicking a marker closes its window.
        waitUntil { wzMap.markers.size == 2 }
        assertEquals(listOf("我自己", "13900000002"), wzMap.markers.map { it.options.title })
        assertTrue(wzMap.markers.all { it.isInfoWindowShown })
        wzMap.clickMarker(wzMap.markers[1])
        assertTrue(!wzMap.markers[1].isInfoWindowShown)

        // The first tap, without permissions, shows a dialog. With permissions and GPS enabled but
        // no stored location, the tap shows a failure toast. Once updateLastLocation stores a fix,
        // the tap moves the camera target to it.
        map.requireView().findViewById<android.view.View>(R.id.myLocation).performClick()
        idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        grantLocation()
        shadowOf(map.requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        map.requireView().findViewById<android.view.View>(R.id.myLocation).performClick()
        assertEquals("获取位置信息失败，请稍后再试", toast())
        LocationFragment.updateLastLocation(com.wayz.location.WzLocation(fix(30.0, 120.0)))
        map.requireView().findViewById<android.view.View>(R.id.myLocation).performClick()
        assertEquals(LatLng(30.0, 120.0), wzMap.mapboxMap.target)

        // With alert on, the VIP guide opens PayTipDialog, whose next button leads to
        // OpenMemberActivity; with alert off, the same view starts FriendTrackActivity directly.
        switches(alert = true)
        map.requireView().findViewById<android.view.View>(R.id.openVipYindao).performClick()
        val tip = ShadowDialog.getLatestDialog() as PayTipDialog
        tip.findViewById<android.view.View>(R.id.payTipNext).performClick()
        assertEquals(OpenMemberActivity::class.java, nextActivity(map.requireActivity()))
        switches(alert = false)
        map.requireView().findViewById<android.view.View>(R.id.openVipYindao).performClick()
        val track = shadowOf(map.requireActivity()).nextStartedActivity
        assertEquals(FriendTrackActivity::class.java.name, track.component!!.className)

        // a friend without a remark still gets a marker, and a new view of the tab, once the old
        // map is released, shows the friends on its own map
        backend.friendships.getValue(backend.user("13800000001")!!.id).values.single().remark = ""
        // The remark is cleared in the backend, so the refreshed friend data must contain an empty
        // remark before the tab is rebuilt.
        val model = ViewModelProvider(map.requireActivity())[HomeViewModel::class.java]
        model.requestFriendData(me.user_id)
        waitUntil { model.userDataModel.value!!.any { it.remark == "" } }
        // Detaching must clear every marker from the old map. After reattaching, the new view's
        // WZMap is looked up again, because wzMap still refers to the old one.
        map.parentFragmentManager.beginTransaction().detach(map).commitNow()
        assertTrue(wzMap.markers.isEmpty())
        map.parentFragmentManager.beginTransaction().attach(map).commitNow()
        val newMap = map.requireView().findViewById<WZMap>(R.id.wzMap)
        waitUntil { newMap.markers.size == 2 }
        // The friend's marker takes the empty remark as its title.
        assertEquals(listOf("我自己", ""), newMap.markers.map { it.options.title })
    }

    @Test
    fun friendTrack() {
        member("13800000001")
        val friend = backend.userOrNew("13900000002")
        backend.befriend(backend.user("13800000001")!!, friend)
        val screen = launch(FriendTrackActivity::class.java, FriendTrackActivity.getIntent(app, friend.id)).get()
        val wzMap = screen.findViewById<WZMap>(R.id.wzMap)
        // With no positions for the friend, the screen shows a MyDialog; confirming it starts a
        // share intent whose text ends with the download path.
        waitUntil { ShadowDialog.getLatestDialog() is MyDialog }
        val noTrack = ShadowDialog.getLatestDialog() as MyDialog
        noTrack.findViewById<android.view.View>(R.id.myDialogConfirm).performClick()
        waitUntil { shadowOf(screen).peekNextStartedActivity() != null }
        assertTrue(shadowOf(screen).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/download"))

        val now = System.currentTimeMillis()
        // The positions are two hours and one hour old. With only the first one present, the track
        // request reports a single record and the map zooms to 15.
        backend.positions.add(com.renlalio.backend.BackendStub.Position(friend.id, 30.0, 120.0, "A", now - 7200_000))
        screen.tap(R.id.getTrackBtn)
        waitUntil { toast() == "只查询到一条记录无法绘制轨迹" }
        assertEquals(15.0, wzMap.mapboxMap.zoom, 0.0)
        backend.positions.add(com.renlalio.backend.BackendStub.Position(friend.id, 30.1, 120.2, "B", now - 3600_000))
        screen.tap(R.id.getTrackBtn)
        waitUntil { wzMap.markers.size == 2 }
        // The line runs from the older point to the newer one, the first marker is the end and the
        // second the start, and the camera centres on their midpoint: (30.0 + 30.1) / 2 = 30.05
        // and (120.0 + 120.2) / 2 = 120.1.
        assertEquals(listOf(LatLng(30.0, 120.0).latitude, 30.1), wzMap.polylines.single().options.points.map { it.latitude })
        assertTrue(wzMap.markers[0].options.title!!.startsWith("终点") && wzMap.markers[1].options.title!!.startsWith("起点"))
        assertEquals(LatLng(30.05, 120.1), wzMap.mapboxMap.target)
        // asking again replaces the drawn track
        val drawn = wzMap.markers.toList()
        screen.tap(R.id.getTrackBtn)
        // Waiting until none of the earlier markers remain shows they were removed, and the counts
        // show one new pair and a single line.
        waitUntil { wzMap.markers.none { it in drawn } }
        assertEquals(2, wzMap.markers.size)
        assertEquals(1, wzMap.polylines.size)

        // a start later than an hour before the end is moved back to that hour
        screen.tap(R.id.startTime)
        pick(Calendar.getInstance())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("选择的开始时间必须小于结束时间一小时"))
        // Both fields are parsed with the same minute-level pattern, so the one-hour gap compares
        // exactly: 3,600,000 ms.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
        val start = format.parse(screen.findViewById<TextView>(R.id.startTime).text.toString())!!.time
        val end = format.parse(screen.findViewById<TextView>(R.id.endTime).text.toString())!!.time
        assertEquals(3600_000L, end - start)
        // an end in the future becomes now
        screen.tap(R.id.endTime)
        // Two days ahead is in the future whatever the clock says, so the end time must be refused
        // with a toast.
        pick(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 2) })
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("选择的结束时间必须小于等于当前时间"))
    }

    /**
     * Drives the two-stage picker. The date dialog must be confirmed before the time dialog
     * exists, and idle between the steps lets each dialog appear. Only the year, month, day, hour
     * and minute of time are used.
     */
    private fun pick(time: Calendar) {
        idle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(time[Calendar.YEAR], time[Calendar.MONTH], time[Calendar.DAY_OF_MONTH])
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(time[Calendar.HOUR_OF_DAY], time[Calendar.MINUTE])
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
    }
}
