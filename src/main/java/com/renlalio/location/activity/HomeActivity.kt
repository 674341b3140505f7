/*
 * Hosts a five-page tabbed screen in which a ViewPager of fixed fragment instances is paired with
 * a TabLayout whose custom tab views are built from parallel icon and title arrays, all read by
 * the same position. At creation it starts LocationUpdateService only when coarse location is
 * granted and the GPS provider is on, and it repeats that check in the permission-result and
 * activity-result callbacks, both filtered by REQUEST_LOCATION_CODE. Selecting a page picks the
 * status bar font shade from the fragment type. A shared LiveData flag on AddFriendsActivity moves
 * the pager to the location page and runs a sliding animation that ends by showing a payment tip
 * dialog.
 */
package com.renlalio.location.activity

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.location.MyViewPager
import com.renlalio.location.R
import com.renlalio.location.dialog.PayTipDialog
import com.renlalio.location.fragment.HomeFragment
import com.renlalio.location.fragment.LocationFragment
import com.renlalio.location.fragment.MessageFragment
import com.renlalio.location.fragment.MyFragment
import com.renlalio.location.fragment.UrgentFragment
import com.renlalio.location.openVip
import com.renlalio.location.service.LocationUpdateService

class HomeActivity : AppCompatActivity(R.layout.activity_home) {
    companion object {
        /**
         * Both onRequestPermissionsResult and onActivityResult ignore any other request code, so
         * the permission request and the settings launch must both use this value.
         */
        const val REQUEST_LOCATION_CODE = 0x399
    }

    /**
     * Position in this array is the key for the adapter, the tab loop and onPageSelected, so
     * reordering it means reordering tabIcon and tabTitle too.
     */
    private val fragments: Array<Fragment> by lazy {
        arrayOf(
            HomeFragment(),
            MessageFragment(),
            LocationFragment(),
            UrgentFragment(),
            MyFragment()
        )
    }

    /**
     * The entry at the LocationFragment's index goes into the image-only tab layout, which is why
     * the matching tabTitle entry is empty.
     */
    private val tabIcon: Array<Int> by lazy {
        arrayOf(
            R.drawable.selector_tab_home,
            R.drawable.selector_tab_message,
            R.mipmap.ic_tab_map,
            R.drawable.selector_tab_urgent,
            R.drawable.selector_tab_my
        )
    }

    private val tabTitle: Array<String> by lazy {
        arrayOf(
            "首页",
            "消息",
            "",
            "紧急",
            "我的"
        )
    }

    /**
     * Built on first use, at the end of the find-friend animation; its next button hands this
     * activity to openVip.
     */
    private val payTipDialog: PayTipDialog by lazy {
        PayTipDialog(this, type = PayTipDialog.PayTipType.location).apply {
            setNextBtnAction {
                openVip(this@HomeActivity)
            }
        }
    }

    /**
     * Lazy, so the sizes are read at the first start(), after layout, when the view has a measured
     * height. Example: a 2000px display and a 200px view give translationY 0 → 1800 → 0 over 2000
     * ms. The end value is fixed once built and reused on later starts.
     */
    private val objectAnimator: ObjectAnimator by lazy {
        val metric = resources.displayMetrics
        val height = metric.heightPixels
        ObjectAnimator.ofFloat(
            findViewById<View>(R.id.findFriendAnimator),
            "translationY",
            0f,
            height.toFloat() - findViewById<View>(R.id.findFriendAnimator).height,
            0f
        ).apply {
            duration = 2000
            interpolator = AccelerateDecelerateInterpolator()
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    // The overlay is visible only while the animation runs. Both end and cancel
                    // hide it, but only a normal end shows the pay dialog.
                    findViewById<ConstraintLayout>(R.id.findFriendView).visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animator) {
                    findViewById<ConstraintLayout>(R.id.findFriendView).visibility = View.GONE

                    payTipDialog.show()
                }

                override fun onAnimationCancel(animation: Animator) {
                    findViewById<ConstraintLayout>(R.id.findFriendView).visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Light status bar font here matches the HomeFragment case in onPageSelected, since page 0
        // is shown first.
        ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent)
            .statusBarDarkFont(false)
            .init()
        // Without permission or with GPS off, nothing is requested or shown here. The service
        // simply is not started.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                iLog("有定位权限及条件")
                LocationUpdateService.startOneSelf(this)
            }
        }
        // The adapter always returns the same fragment objects from the lazy array. With this
        // behavior only the visible page is moved to resumed.
        findViewById<MyViewPager>(R.id.homeViewPager).adapter =
            object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun getCount(): Int = fragments.size

                override fun getItem(position: Int): Fragment = fragments[position]
            }
        // A limit of 5 keeps every page's view alive, so switching tabs never destroys a fragment
        // view.
        findViewById<MyViewPager>(R.id.homeViewPager).offscreenPageLimit = fragments.size
        // setupWithViewPager rebuilds the tabs from the adapter, so the custom views below must be
        // set after this call or they would be replaced.
        findViewById<TabLayout>(R.id.homeTabLayout).setupWithViewPager(findViewById(R.id.homeViewPager))
        (0 until findViewById<TabLayout>(R.id.homeTabLayout).tabCount).forEach {
            findViewById<TabLayout>(R.id.homeTabLayout).getTabAt(it)?.let { tab ->
                val fragment = fragments[it]
                // The TabLayout is passed only for layout params. attachToRoot is false because
                // the view is attached through tab.customView.
                val tabView = LayoutInflater.from(this).inflate(
                    R.layout.tab_home1,
                    findViewById(R.id.homeTabLayout),
                    false
                )
                val tabViewSwitcher = tabView.findViewById<ViewSwitcher>(R.id.tabViewSwitcher)
                val tabLayout1 = tabView.findViewById<View>(R.id.tabLayout1)
                // ViewSwitcher holds two children, and tabLayout1 is the icon-and-title layout.
                // For a normal tab already showing tabLayout1, true xor true is false, so it
                // stays. For the location tab showing tabLayout1, true xor false is true, so it
                // flips to the image-only layout. From the other child the results invert, so each
                // tab ends on its own layout.
                if ((tabViewSwitcher.currentView == tabLayout1) xor (fragment !is LocationFragment)) {
                    tabViewSwitcher.showNext()
                }
                if (fragment is LocationFragment) {
                    tabView.findViewById<ImageView>(R.id.tabIcon2).setImageResource(tabIcon[it])
                } else {
                    tabView.findViewById<TextView>(R.id.tabTitle).text = tabTitle[it]
                    tabView.findViewById<ImageView>(R.id.tabIcon).setImageResource(tabIcon[it])
                }
                tab.customView = tabView
            }
        }
        findViewById<MyViewPager>(R.id.homeViewPager).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Every page gets dark font except HomeFragment, because the else branch cannot match
            // anything in the current array.
            override fun onPageSelected(position: Int) {
                val fragment = fragments[position]
                ImmersionBar.with(this@HomeActivity)
                    .statusBarColor(android.R.color.transparent)
                    .statusBarDarkFont(
                        when (fragment) {
                            is HomeFragment -> {
                                false
                            }
                            is MessageFragment -> {
                                true
                            }
                            is LocationFragment -> {
                                true
                            }
                            is UrgentFragment -> {
                                true
                            }
                            is MyFragment -> {
                                true
                            }
                            else -> {
                                false
                            }
                        }
                    ).init()
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        // Runs after the pager is set up, because the observer changes currentItem.
        initFindFriendsAnimator()
    }

    private fun initFindFriendsAnimator() {
        // The activity is the lifecycle owner, so the callback runs only while it is started. A
        // new observer is handed the last stored value at once.
        AddFriendsActivity.showAddFriendDialog.observe(this) { show ->
            if (show == true) {
                // indexOfFirst yields -1 when no LocationFragment is present. In that case the
                // pager is left alone and the animation still runs.
                val locationIndex = fragments.indexOfFirst { fragment ->
                    fragment is LocationFragment
                }
                if (locationIndex != -1) {
                    findViewById<MyViewPager>(R.id.homeViewPager).currentItem = locationIndex
                }
                // Resetting the flag stops the stored true from firing again for a later or
                // re-created observer. The resulting false dispatch is ignored by the check above.
                AddFriendsActivity.showAddFriendDialog.value = false
                objectAnimator.start()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The granted state is re-read from the system rather than taken from grantResults. If GPS
        // is off, the dialog offers the location settings screen, opened under the same request
        // code so onActivityResult handles the return. Declining does nothing.
        if (requestCode == REQUEST_LOCATION_CODE) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                iLog("定位权限被开启")

                val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    LocationUpdateService.startOneSelf(this)
                } else {
                    AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("定位服务未开启，无法定位，是否允许应用前往设置页面开启定位服务?")
                        .setPositiveButton("允许") { _, _ ->
                            startActivityForResult(
                                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                REQUEST_LOCATION_CODE
                            )
                        }
                        .setNegativeButton("不允许") { _, _ ->

                        }
                        .show()
                }
            }
        }
    }

    /**
     * resultCode is ignored, since the settings screen does not report whether location was turned
     * on. The permission and GPS checks are repeated, and if GPS is still off, nothing more
     * happens and no new dialog is shown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_LOCATION_CODE) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    iLog("有定位条件及权限")

                    LocationUpdateService.startOneSelf(this)
                }
            }
        }
    }
}
