package com.renlalio.location

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.mybase.BuildConfig

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        BaseConstant.context = applicationContext
        BaseConstant.channel = BuildConfig.FLAVOR
        BaseConstant.versionName = BuildConfig.VERSION_NAME
        BaseConstant.mainHandler = Handler(Looper.getMainLooper())
        SPUtil.init(this)
        PagerEnum.fetch()
    }
}
