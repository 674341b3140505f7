/*
 * Shows a map with a marker for the user and each friend, above a pager of friend cards, and keeps
 * both in step with the friend list and with incoming location fixes. Friend data arrives through
 * HomeViewModel.userDataModel and location fixes through LocationUpdateService. Each source
 * updates the cards and then redraws the markers. A redraw needs a ready map, so an update that
 * comes earlier is stored in mapReadyOkAction and run from the map-ready listener. The fragment
 * forwards its lifecycle callbacks to the map view, and the companion stores the last fix as JSON
 * with its time so later camera moves can use it.
 */
package com.renlalio.location.fragment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.Gson
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.wayz.location.WzLocation
import com.wz.location.map.model.Marker
import com.wz.location.map.model.MarkerOptions
import com.wz.location.map.view.WZMap
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.dp2Px
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.requestPermission
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.activity.AddFriendsActivity
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.adapter.LocationPagerAdapter2
import com.renlalio.location.bean.MyLocation
import com.renlalio.location.dialog.PayTipDialog
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.openVip
import com.renlalio.location.service.LocationUpdateService
import com.renlalio.location.toSeeFriendTrack
import com.renlalio.location.vipFun
import kotlin.math.abs

class LocationFragment : Fragment(R.layout.fragment_location) {
    /**
     * Scoped to the activity, so this fragment shares one HomeViewModel instance with anything
     * else in the same activity that asks for it.
     */
    private val homeViewModel by lazy {
        ViewModelProvider(requireActivity())[HomeViewModel::class.java]
    }

    /**
     * Starts with no items and is filled by the userDataModel observer through setData.
     */
    private val locationPagerAdapter = LocationPagerAdapter2(listOf())
    /**
     * Lets drawFriendsLocation redraw once for each new map even when the addresses have not
     * changed. It is cleared after that first draw.
     */
    private var isFirst = true
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new view brings a new map, which is not ready and shows no markers yet.
        isReady = false
        isFirst = true
        initMap(savedInstanceState)
    }

    private fun initMap(savedInstanceState: Bundle?) {
        // The saved state goes to the map view first, before the ready listener and before the
        // onStart and onResume forwards.
        requireView().findViewById<WZMap>(R.id.wzMap).onCreate(savedInstanceState)
        requireView().findViewById<WZMap>(R.id.wzMap).setMapReadyListener {
            isReady = true
            // Runs a draw that an observer deferred because it fired before the map was ready.
            // Only the last assigned action is kept.
            mapReadyOkAction?.invoke()

            // Centers the camera on the stored last location. Nothing moves when no stored
            // location can be read.
            getLastLocation()?.run {
                requireView().findViewById<WZMap>(R.id.wzMap).mapboxMap?.moveCamera(
                    CameraUpdateFactory.newLatLng(
                        LatLng(latitude, longitude)
                    )
                )
            }
        }

        initListener()

        // Tied to viewLifecycleOwner, so the observer stops at onDestroyView. Each emission
        // refreshes the cards, then draws the markers now or after the map is ready.
        homeViewModel.userDataModel.observe(viewLifecycleOwner) {
            locationPagerAdapter.setData(it)
            if (isReady) {
                drawFriendsLocation()
            } else {
                mapReadyOkAction = {
                    drawFriendsLocation()
                }
            }
        }
        requireView().findViewById<ViewPager2>(R.id.locationViewPager2).adapter =
            locationPagerAdapter
        locationPagerAdapter.setToSeeAction {
            toSeeFriendTrack(requireActivity(), it)
        }
        locationPagerAdapter.setAddFriendsAction {
            startActivity(Intent(requireContext(), AddFriendsActivity::class.java))
        }
        // The adapter passes back the TextView for the user's own address. The location observer
        // later writes the current address into it.
        locationPagerAdapter.setMyLocationView {
            currentLocation = it
        }
        // The switcher and hint view are kept in fields so that location updates and onResume can
        // flip them later.
        locationPagerAdapter.setNotPermissionAction { switcher, view ->
            notPermissionSwitcher = switcher
            notPermissionView = view

            // The click handler is attached only if permission is missing when this callback runs.
            // It checks again on click, because permission may have been granted by then.
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            ) {
                view.setOnClickListener {
                    if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(
                            requireContext(),
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    ) {
                        requestPermission(
                            this,
                            arrayOf(
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ),
                            "获取当前位置需要定位权限，是否去申请定位权限？",
                            REQUEST_CODE_FOR_LOCATION_PERMISSION
                        )
                    }
                }
            }
            // Show the hint view exactly while the location permission is missing
            if ((switcher.currentView == view) xor (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ))
            ) {
                switcher.showNext()
            }
        }

        // Page scale is 1 - 0.15 * abs(position). The centered page (position 0) stays at 1.0, a
        // page half off-screen (0.5) is 0.925, and a neighbor at position 1 shrinks to 0.85.
        val minScale = 0.85f
        requireView().findViewById<ViewPager2>(R.id.locationViewPager2)
            .setPageTransformer { page, position ->
                val scale: Float = 1 - (1 - minScale) * abs(position)
                page.scaleX = scale
                page.scaleY = scale
            }
        // Keeps three pages attached on each side of the current one, so scaled neighbors are
        // already laid out when swiped in.
        requireView().findViewById<ViewPager2>(R.id.locationViewPager2).offscreenPageLimit = 3
    }

    /**
     * This field and notPermissionView stay null until the adapter's callback supplies them, so
     * the calls on them are skipped until then.
     */
    private var notPermissionSwitcher: ViewSwitcher? = null
    private var notPermissionView: View? = null
    private var currentLocation: TextView? = null
    /**
     * The latest fix that had an address. It is only written in this class.
     */
    private var currentLocationValue: Location? = null
    /**
     * Set only by the map-ready listener and reset in onViewCreated. It decides whether a draw
     * runs now or is deferred.
     */
    private var isReady = false
    private var mapReadyOkAction: (() -> Unit)? = null

    private fun initListener() {
        // On every emission, even one without an address, this refreshes the card at position 0.
        // The second observer below does the address-dependent work.
        LocationUpdateService.observe(viewLifecycleOwner) {
            locationPagerAdapter.notifyItemChanged(0)
        }
        // Without permission, this asks for it. With permission, it centers on the stored
        // location. If none is stored, it offers the location settings screen when the GPS
        // provider is off, and otherwise shows a failure toast.
        requireView().findViewById<ImageView>(R.id.myLocation).setOnClickListener {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            ) {
                requestPermission(
                    this, arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ),
                    "当前无定位权限，无法在地图上标记您的位置，是否允许应用申请定位权限？",
                    REQUEST_CODE_FOR_LOCATION_PERMISSION
                )
            } else {
                // The button is marked selected here and is not reset anywhere in this class.
                it.isSelected = true
                val last = getLastLocation()
                if (last != null) {
                    requireView().findViewById<WZMap>(R.id.wzMap).mapboxMap?.moveCamera(
                        CameraUpdateFactory.newLatLng(
                            LatLng(
                                last.latitude,
                                last.longitude
                            )
                        )
                    )
                } else {
                    val locationManager =
                        requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    // Only the GPS provider is checked. Other providers are not considered.
                    val isOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    if (!isOpen) {
                        AlertDialog.Builder(requireContext())
                            .setTitle("提示")
                            .setMessage("定位服务未开启，无法定位，是否允许应用前往设置页面开启定位服务?")
                            .setPositiveButton("允许") { _, _ ->
                                // 转到手机设置界面，用户设置GPS
                                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                // Started from the activity, so any result goes to the activity
                                // rather than to this fragment. It reuses the permission request
                                // code.
                                requireActivity().startActivityForResult(
                                    intent,
                                    REQUEST_CODE_FOR_LOCATION_PERMISSION
                                )
                            }
                            .setNegativeButton("不允许") { _, _ -> }
                            .show()
                    } else {
                        toast("获取位置信息失败，请稍后再试")
                    }
                }
            }
        }
        // Opens the track screen for the user on the currently shown card. With VIP equity, or
        // with the alert switch off, another user's track goes through vipFun and the user's own
        // track opens directly. Otherwise the pay tip dialog is shown.
        requireView().findViewById<ImageView>(R.id.openVipYindao).setOnClickListener {
            if (UserInfo2.isVipEquity() || !PagerEnum.alertSwitch.state) {
                val userId =
                    locationPagerAdapter.getCurrentItem(requireView().findViewById<ViewPager2>(R.id.locationViewPager2).currentItem).user_id
                if (UserInfo2.getUserInfo()?.user_id != userId) {
                    activity?.apply {
                        vipFun {
                            this@LocationFragment.startActivity(
                                FriendTrackActivity.getIntent(
                                    requireContext(),
                                    locationPagerAdapter.getCurrentItem(requireView().findViewById<ViewPager2>(R.id.locationViewPager2).currentItem).user_id
                                )
                            )
                        }
                    }
                } else {
                    startActivity(
                        FriendTrackActivity.getIntent(
                            requireContext(),
                            locationPagerAdapter.getCurrentItem(requireView().findViewById<ViewPager2>(R.id.locationViewPager2).currentItem).user_id
                        )
                    )
                }
            } else {
                payTipDialog.show()
            }
        }

        LocationUpdateService.observe(viewLifecycleOwner) {
            // A fix without an address is ignored completely: nothing is stored, the hint stays,
            // and there is no redraw.
            if (it.address.isNullOrBlank()) {
                return@observe
            }
            currentLocationValue = it
            // Stores the fix so that getLastLocation can serve later camera moves.
            updateLastLocation(it)

            // A fix with an address means location works, so the permission hint is switched away
            // if it is showing.
            if (notPermissionSwitcher?.currentView == notPermissionView) {
                notPermissionSwitcher?.showNext()
            }

            currentLocation?.text = "当前位置：${it.address}"

            // Same deferral as the userDataModel observer. Both write the same mapReadyOkAction
            // slot, and either one's draw reads the current list.
            if (isReady) {
                drawFriendsLocation()
            } else {
                mapReadyOkAction = {
                    drawFriendsLocation()
                }
            }
        }

    }

    /**
     * Built on first use and reused for the life of the fragment instance. Its next button opens
     * the VIP flow from the host activity.
     */
    private val payTipDialog by lazy {
        PayTipDialog(requireContext(), PayTipDialog.PayTipType.suoding).apply {
            setNextBtnAction {
                this@LocationFragment.activity?.apply {
                    openVip(this)
                }
            }
        }
    }
    /**
     * Holds the addresses from the last redraw, which drawFriendsLocation compares against.
     */
    private val oldFriends = arrayListOf<String>()
    /**
     * Holds the markers currently on the map, so the next redraw can remove them before adding new
     * ones.
     */
    private val markers = arrayListOf<Marker>()
    fun drawFriendsLocation() {
        // A null list is treated as empty.
        val list = homeViewModel.userDataModel.value ?: listOf()
        val listAddress = list.map {
            it.address
        }
        // Redraws only on the first call for this map or when some address is not already in
        // oldFriends. A list whose addresses are all known, including a shorter one, keeps the
        // current markers.
        if (oldFriends.containsAll(listAddress)) {
            if (!isFirst) {
                return
            }
        } else {
            oldFriends.clear()
            oldFriends.addAll(listAddress)
        }
        isFirst = false

        // Old markers are removed first so that repeated redraws do not stack duplicates.
        markers.forEach {
            it.remove()
        }
        markers.clear()

        // Both icons are decoded again on every redraw. Each marker below draws on its own mutable
        // copy.
        val myself =
            BitmapFactory.decodeResource(this@LocationFragment.resources, R.mipmap.ic_location_1)
        val otherFriend =
            BitmapFactory.decodeResource(this@LocationFragment.resources, R.mipmap.ic_location_2)

        val textPaint = Paint().apply {
            color = Color.parseColor("#FF101010")
            textSize = dp2Px(9f)
            textAlign = Paint.Align.CENTER
        }

        list.forEach {
            val latLng = com.wz.location.map.model.LatLng(it.latitude.toDouble(), it.longitude.toDouble())
            // The marker that compares equal to HomeViewModel.myselfUserBean gets the "self" icon,
            // and every other entry gets the friend icon.
            val markerBitmap = (if (it == HomeViewModel.myselfUserBean) {
                myself
            } else {
                otherFriend
            }).copy(Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(markerBitmap)
            // The baseline sits at 47 percent of the icon height. On a 100 px tall icon the text
            // baseline is at y = 47, centered horizontally at width / 2 by Align.CENTER.
            val baseline = markerBitmap.height * 47 / 100f
            val markerText = if (it == HomeViewModel.myselfUserBean) {
                "我"
            } else {
                val remark = it.remark

                // Label: first character of the remark, extended to up to three leading digits
                val stringBuilder = StringBuilder()
                // An empty remark gives a blank label.
                // Following digits are appended only while the first character is a digit, up to
                // three in total. For example, "12ab" gives "12", "12345" gives "123", "1a2" gives
                // "1" and "ab1" gives "a".
                var char = remark.firstOrNull() ?: ' '
                stringBuilder.append(char)
                var index = 0

                // The index + 1 < remark.length check stops the read at the end of the remark. For
                // "7", the loop never runs and the label is "7".
                while ((stringBuilder.length < 3) && char.code in 0x30..0x39 && index + 1 < remark.length) {
                    char = remark[++index]
                    if (char.code in 0x30..0x39) {
                        stringBuilder.append(char)
                    }
                }
                stringBuilder.toString()
            }

            canvas.drawText(
                markerText,
                markerBitmap.width / 2.0f, baseline, textPaint
            )
            // The title carries the full remark, so the info window can show more than the short
            // label drawn on the icon.
            val markerOptions = MarkerOptions()
                .title(it.remark)
                .position(latLng)
                .icon(markerBitmap)

            val marker = requireView().findViewById<WZMap>(R.id.wzMap).addMarker(markerOptions)
            // Every marker opens its info window as soon as it is added.
            marker.showInfoWindow()
            markers.add(marker)
        }

        // Set again on each redraw, replacing the previous listener. A click toggles that marker's
        // info window.
        requireView().findViewById<WZMap>(R.id.wzMap).setOnMarkerClickListener {
            if (it?.isInfoWindowShown == true) {
                it.hideInfoWindow()
            } else {
                it?.showInfoWindow()
            }
            true
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The check uses the current permission state rather than grantResults. The service starts
        // only if the GPS provider is also enabled, and a denial does nothing.
        if (requestCode == REQUEST_CODE_FOR_LOCATION_PERMISSION) {
            when (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            )) {
                true -> {
                    iLog("定位权限被开启")
                    val locationManager =
                        requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    val isOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    if (isOpen) {
                        LocationUpdateService.startOneSelf(requireContext())
                    }
                }
                false -> {

                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The map view receives start, resume, pause, stop, low-memory and destroy in step with
        // this fragment.
        requireView().findViewById<WZMap>(R.id.wzMap)?.onStart()
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<WZMap>(R.id.wzMap)?.onResume()

        // The switcher flips whenever the shown view disagrees with the permission state. For
        // example, if the hint is showing and permission is now granted, the test is true xor
        // false, which is true, so showNext reveals the other view.
        if ((notPermissionSwitcher?.currentView == notPermissionView) xor (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ))
        ) {
            notPermissionSwitcher?.showNext()
        }
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<WZMap>(R.id.wzMap)?.onPause()
    }

    override fun onStop() {
        super.onStop()
        requireView().findViewById<WZMap>(R.id.wzMap).onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // view? skips the call when the fragment has no view at that moment.
        view?.findViewById<WZMap>(R.id.wzMap)?.onLowMemory()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The map is destroyed together with the view. onViewCreated builds and initializes a new
        // one.
        requireView().findViewById<WZMap>(R.id.wzMap).onDestroy()
    }

    companion object {
        /**
         * Writes latitude, longitude and the address, or a fixed fallback text when the address is
         * null, as JSON, along with the current time in milliseconds.
         */
        fun updateLastLocation(location: WzLocation) {
            val myLocation = MyLocation(
                location.latitude,
                location.longitude,
                location.address ?: "未知"
            )
            SPUtil.instance.putString(LAST_LOCATION_KEY, gson.toJson(myLocation))
            SPUtil.instance.putLong(LAST_LOCATION_TIME_KEY, System.currentTimeMillis())
        }

        private val gson by lazy {
            Gson()
        }

        fun getLastLocation(): MyLocation? {
            // Any exception while parsing the stored text returns null, so callers only have to
            // handle null.
            return try {
                gson.fromJson(
                    SPUtil.instance.getString(LAST_LOCATION_KEY),
                    MyLocation::class.java
                )
            } catch (e: Exception) {
                null
            }
        }

        fun getLastLocationTime(): Long {
            // If no time is stored, this returns the current time, so a missing record reads as
            // "just now".
            return SPUtil.instance.getLong(LAST_LOCATION_TIME_KEY, System.currentTimeMillis())
        }

        private const val LAST_LOCATION_KEY = "last_location_k"
        private const val LAST_LOCATION_TIME_KEY = "last_location_time_k"
        /**
         * Shared by both permission requests and the launch of the location settings screen, and
         * checked in onRequestPermissionsResult.
         */
        const val REQUEST_CODE_FOR_LOCATION_PERMISSION = 921
    }
}
