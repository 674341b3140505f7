/*
 * Opens when WeChat returns and passes the incoming intent to a WeChat API created with the app id
 * that LakalaPay stored. On a pay response it sets wechatPayResult to true only for ERR_OK, and it
 * closes itself after any response.
 */
package com.twx.location.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/** Receives WeChat's pay result and publishes whether it succeeded. */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    companion object {
        var appid = ""
        val wechatPayResult = MutableLiveData<Boolean>()
    }

    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, appid)
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the intent keeps getIntent in step with the result now being handled.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        // Responses of other types are ignored but still close the screen.
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            wechatPayResult.value = resp.errCode == BaseResp.ErrCode.ERR_OK
        }
        finish()
    }
}
