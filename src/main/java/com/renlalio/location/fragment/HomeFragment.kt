/*
 * Shows the signed-in user's friend list on the home screen, reloading it through HomeViewModel
 * when the user changes, when the fragment resumes or when the user pulls to refresh, and patching
 * the first row with each location that LocationUpdateService reports. Row actions from
 * FriendAdapter open the track screens, the add-friend screen or a bottom settings dialog. That
 * dialog's buttons delete a friend, edit a remark or toggle whether the friend may see the user,
 * and each sends a request through HomeViewModel, then hides the shared loading dialog in both its
 * success and failure callbacks. A row without location permission is switched to its
 * no-permission view, and the permission result later switches it back and starts location
 * updates.
 */
package com.renlalio.location.fragment

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.LocationManager
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.dp2Px
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.requestPermission
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.toSeeFriendTrack
import com.renlalio.location.activity.AddFriendsActivity
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.adapter.FriendAdapter
import com.renlalio.location.bean.UserBean
import com.renlalio.location.model.HomeActivityViewModel
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.service.LocationUpdateService
import java.text.SimpleDateFormat
import java.util.Locale

class HomeFragment : Fragment(R.layout.fragment_home) {

    /**
     * Scoped to the activity, so any fragment of the same activity asking its provider for
     * HomeViewModel gets this same instance. The lazy delegate delays the call to requireActivity
     * until the fragment is attached.
     */
    private val homeViewModel: HomeViewModel by lazy {
        ViewModelProvider(requireActivity()).get(HomeViewModel::class.java)
    }

    private val homeActivityViewModel: HomeActivityViewModel by lazy {
        // The factory builds the model by reflection through a public constructor that takes a
        // ComponentActivity, passing the host activity, but the model is stored in this fragment's
        // scope. The call throws if the class has no such constructor.
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return modelClass.getConstructor(ComponentActivity::class.java).newInstance(requireActivity())
            }
        }).get(HomeActivityViewModel::class.java)
    }

    /**
     * Starts empty, and its rows are replaced as a whole by assigning data from the friend-list
     * observer.
     */
    val friendAdapter = FriendAdapter(emptyList())
    /**
     * One loading dialog is shared by the delete, visibility and remark requests; each request
     * path shows it before the call and dismisses it in both the success and failure callbacks.
     */
    val loadingDialog: LoadingDialog by lazy { LoadingDialog(requireContext()) }

    /**
     * Built once and reused for every friend, with settingFriends rebinding its buttons before
     * each show. The decor view gets 22dp side and bottom padding over a transparent background,
     * so the content sits inset from the screen edges at full width, pinned to the bottom.
     */
    private val settingDialog: Dialog by lazy {
        Dialog(requireContext()).apply {
            window?.decorView?.run {
                setPadding(22f.dp2Px(), 0, 22f.dp2Px(), 22f.dp2Px())
                setBackgroundColor(Color.TRANSPARENT)
            }
            window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            window?.setGravity(Gravity.BOTTOM)

            setContentView(R.layout.dialog_setting_friend)
            findViewById<View>(R.id.cancel).setOnClickListener { dismiss() }
            setOnShowListener {
                "20004_manage_click".clickStatistics()
            }
        }
    }

    /**
     * Uses a fixed pattern and a fixed locale, so the timestamp written into the user's own row
     * does not follow the device language.
     */
    private val simpleDateFormat by lazy { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA) }

    /**
     * Holds a builder rather than a dialog, so each delete adds the positive button for the
     * current friend and creates a new dialog when show() is called; the negative button only
     * closes it.
     */
    private val deleteDialog by lazy {
        AlertDialog.Builder(requireContext())
            .setMessage("\u5220\u9664\u540e,\u53cc\u65b9\u5c06\u4e0d\u518d\u662f\u597d\u53cb,\u53cc\u65b9\u4f4d\u7f6e\u5c06\u4e0d\u518d\u5171\u4eab")
            .setNegativeButton("\u53d6\u6d88") { _, _ -> }
    }

    /**
     * These hold the switcher and no-permission view of the row last handed over by the adapter,
     * so onRequestPermissionsResult can flip that row back. Both are null until the not-permission
     * action first runs.
     */
    private var notPermissionSwitcher: ViewSwitcher? = null
    private var notPermissionView: View? = null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The tip is visible only when PagerEnum.freeuseSwitch is on and the build channel equals
        // one of the two listed strings; otherwise it is GONE and takes no space.
        requireView().findViewById<TextView>(R.id.tip).visibility = if (PagerEnum.freeuseSwitch && (BaseConstant.channel == "_huawei" || BaseConstant.channel == "_rongyao")) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // With a user id, this loads that user's friends and shows the spinner, which the
        // userDataModel observer hides when data arrives. With no user or no id, it clears the
        // model's data instead.
        UserInfo2.observe(viewLifecycleOwner) {
            it?.user_id?.let {
                homeViewModel.requestFriendData(it)
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
            } ?: run {
                homeViewModel.resetData()
            }
        }

        requireView().findViewById<RecyclerView>(R.id.friendRecyclerView).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.friendRecyclerView).adapter = friendAdapter

        // A null list is shown as empty, and any delivered value stops the spinner, whichever path
        // started it.
        homeViewModel.userDataModel.observe(viewLifecycleOwner) {
            friendAdapter.data = it ?: listOf()
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        }
        // Each non-null fix is written into the shared HomeViewModel.myselfUserBean, using id 0
        // when nobody is logged in and the current time as the creation time. Then only row 0 is
        // redrawn instead of the whole list.
        LocationUpdateService.observe(viewLifecycleOwner) {
            it?.run {
                HomeViewModel.myselfUserBean.user_id = UserInfo2.userInfo?.user_id ?: 0
                HomeViewModel.myselfUserBean.longitude = longitude.toString()
                HomeViewModel.myselfUserBean.latitude = latitude.toString()
                HomeViewModel.myselfUserBean.create_time = simpleDateFormat.format(System.currentTimeMillis())
                HomeViewModel.myselfUserBean.place_str = address
                friendAdapter.notifyItemChanged(0)
            }
        }
        initListener()
        // Empties the adapter when the view is created; rows come back when userDataModel
        // delivers.
        friendAdapter.data = listOf()
    }

    private fun initListener() {
        // Reloads only for a logged-in user. Without one, the spinner that the gesture started is
        // turned off at once, because no response will arrive to stop it.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            UserInfo2.userInfo?.user_id?.let {
                homeViewModel.requestFriendData(it)
            } ?: run {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            }
        }
        requireView().findViewById<ImageView>(R.id.homeAddFriendBtn).setOnClickListener {
            "20001_addfriends".clickStatistics()
            startActivity(Intent(requireContext(), AddFriendsActivity::class.java))
        }

        friendAdapter.setSettingAction {
            settingFriends(it)
        }
        friendAdapter.setSeeAction {
            "20003_friend_track".clickStatistics()
            requireActivity().toSeeFriendTrack(it)
        }
        // Reuses the header button through performClick, so this row's tap records the same
        // statistic and opens the same screen.
        friendAdapter.setAddFriendAction {
            requireView().findViewById<ImageView>(R.id.homeAddFriendBtn).performClick()
        }
        friendAdapter.setReRemarksAction {
            requireActivity().toSeeFriendTrack(it)
            "20002_friend_phonenum_click".clickStatistics()
        }
        // Opens the track screen with the user's own id, or asks the activity-level model to show
        // the login dialog when nobody is logged in.
        friendAdapter.setMyselfAction {
            UserInfo2.userInfo?.user_id?.let {
                startActivity(FriendTrackActivity.getIntent(requireContext(), it))
            } ?: run {
                homeActivityViewModel.showLoginDialog()
            }
        }
        // The adapter passes a row's switcher and its no-permission view. The click listener is
        // installed only while coarse permission is missing, and it checks again on click because
        // permission may have been granted since. It requests coarse and fine location with
        // LocationFragment's request code, which onRequestPermissionsResult answers.
        friendAdapter.setNotPermissionAction { notPermissionSwitcher, view ->
            this.notPermissionSwitcher = notPermissionSwitcher
            this.notPermissionView = view
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                view.setOnClickListener { _ ->
                    if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        requestPermission(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), "\u83b7\u53d6\u5f53\u524d\u4f4d\u7f6e\u9700\u8981\u5b9a\u4f4d\u6743\u9650\uff0c\u662f\u5426\u53bb\u7533\u8bf7\u5b9a\u4f4d\u6743\u9650\uff1f", LocationFragment.REQUEST_CODE_FOR_LOCATION_PERMISSION)
                    }
                }
            }

            // Keep the no-permission view shown exactly while the location permission is missing
            if ((notPermissionSwitcher.currentView == view) xor (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                // For example, if the no-permission view is showing (true) and permission is
                // granted (false), true xor false is true and showNext moves to the next child. If
                // it is showing and permission is missing, true xor true is false and nothing
                // moves.
                notPermissionSwitcher.showNext()
            }
        }

    }

    /**
     * Reads the current permission state rather than grantResults, so a granted coarse permission
     * is enough even if fine was refused. The location service starts only when the GPS provider
     * is enabled; with GPS off, nothing starts here.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            LocationFragment.REQUEST_CODE_FOR_LOCATION_PERMISSION -> { // ACCESS_COARSE_LOCATION ACCESS_FINE_LOCATION

                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    iLog("\u5b9a\u4f4d\u6743\u9650\u88ab\u5f00\u542f")
                    // Only the row saved by the last not-permission action is flipped, and only
                    // while it shows the no-permission view.
                    if (notPermissionSwitcher?.currentView == notPermissionView) {
                        notPermissionSwitcher?.showNext()
                    }

                    val locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        LocationUpdateService.startOneSelf(requireContext())
                    }

                }
            }

        }
    }

    /**
     * Every resume reloads friends for a logged-in user with the spinner on. Without a user, the
     * spinner is set on and then immediately off, leaving it hidden.
     */
    override fun onResume() {
        super.onResume()

        UserInfo2.userInfo?.user_id?.let {
            homeViewModel.requestFriendData(it)
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
        } ?: run {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        }
    }

    /**
     * Without a user id this shows a toast and returns before the dialog opens. Otherwise it
     * rebinds all four buttons to this userBean, replacing the previous friend's listeners, and
     * shows the shared dialog.
     */
    private fun settingFriends(userBean: UserBean) {
        val userId = UserInfo2.userInfo?.user_id ?: run {
            toast("\u83b7\u53d6\u7528\u6237id\u5931\u8d25")
            return
        }
        settingDialog.apply {
            findViewById<View>(R.id.exerciseTrack).setOnClickListener {
                "20005_track".clickStatistics()
                // If the fragment is detached, activity is null and the click does nothing.
                activity?.run {
                    toSeeFriendTrack(userBean)
                }
            }
            // Closes the settings dialog first, then asks for confirmation. On confirm, the delete
            // request uses the user id captured when settings opened; success removes the friend
            // from the adapter, and failure toasts the error text.
            findViewById<View>(R.id.releaseFriends).setOnClickListener {
                dismiss()
                "20006_delete_friend".clickStatistics()
                deleteDialog.apply {
                    setPositiveButton("\u786e\u5b9a") { _, _ ->
                        loadingDialog.setTitleText("\u6b63\u5728\u5220\u9664...").show()
                        homeViewModel.requestDeleteFriends(userId, userBean.user_id, {
                            friendAdapter.removeItem(userBean)
                            loadingDialog.dismiss()
                        }, {
                            this@HomeFragment.toast(it)
                            loadingDialog.dismiss()
                        })
                    }
                }.show()
            }
            findViewById<View>(R.id.modifyRemarks).setOnClickListener {
                "20007_edit_remarks".clickStatistics()
                modifyRemarks(userBean)
                dismiss()
            }
            findViewById<View>(R.id.notSee).setOnClickListener {
                // The event is chosen from the state before the toggle: one name when
                // friendHavePermission is true, the other when it is false.
                if (userBean.friendHavePermission()) {
                    "20008_delete_blacklist".clickStatistics()
                } else {
                    "20009_add_blacklist".clickStatistics()
                }
                notSee(userBean)
                dismiss()
            }
            // The dialog is reused for every friend, so the label is refreshed from this userBean
            // on each show. This listener replaces the initializer's, so it records the
            // statistic too.
            setOnShowListener {
                "20004_manage_click".clickStatistics()
                findViewById<TextView>(R.id.seeState).text = if (userBean.friendHavePermission()) "\u4e0d\u8ba9TA\u770b" else "\u8ba9TA\u770b"
            }
        }.show()
    }

    /**
     * Passes the whole userBean rather than only its id. On success it shows a toast and does not
     * change the adapter itself.
     */
    private fun notSee(userBean: UserBean) {
        val userId = UserInfo2.userInfo?.user_id ?: run {
            toast("\u83b7\u53d6\u7528\u6237id\u5931\u8d25")
            return
        }
        loadingDialog.setTitleText("\u8bf7\u7a0d\u540e...").show()
        homeViewModel.requestNotSeeFriends(userId, userBean, {
            toast("\u8bbe\u7f6e\u6210\u529f")
            loadingDialog.dismiss()
        }, {
            this@HomeFragment.toast(it)
            loadingDialog.dismiss()
        })
    }

    /**
     * Builds a new remark dialog on each call. Blank input, whether empty or only whitespace,
     * keeps it open with a toast. Otherwise it sends the request and closes at once without
     * waiting; success updates the bean's remark and redraws its row, while failure toasts the
     * error and keeps the old remark.
     */
    private fun modifyRemarks(userBean: UserBean) {
        Dialog(requireContext()).run {
            setContentView(R.layout.dialog_re_remarks)
            val inputRemark = findViewById<EditText>(R.id.inputRemark)
            findViewById<View>(R.id.tv_cancel).setOnClickListener {
                dismiss()
            }
            findViewById<View>(R.id.tv_sure).setOnClickListener {
                // The user id is read when the user confirms, because the login may have changed
                // while the dialog was open.
                val userId = UserInfo2.userInfo?.user_id ?: run {
                    this@HomeFragment.toast("\u83b7\u53d6\u7528\u6237id\u5931\u8d25")
                    return@setOnClickListener
                }
                val remark = inputRemark.text.toString()
                if (remark.isNotBlank()) {
                    loadingDialog.setTitleText("\u8bf7\u7a0d\u540e...")
                    loadingDialog.show()
                    homeViewModel.requestModifyRemarks(userId, userBean.user_id, remark, {
                        userBean.remark = remark
                        this@HomeFragment.toast("\u4fee\u6539\u5907\u6ce8\u6210\u529f")
                        friendAdapter.notifyItemChanged(userBean)
                        loadingDialog.dismiss()
                    }, {
                        this@HomeFragment.toast(it)
                        loadingDialog.dismiss()
                    })
                    dismiss()
                } else {
                    this@HomeFragment.toast("\u8bf7\u8f93\u5165\u65b0\u6635\u79f0")
                }
            }

            show()
        }
    }
}
