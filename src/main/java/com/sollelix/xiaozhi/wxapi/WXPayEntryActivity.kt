/*
 * Handles the WeChat SDK callback after a payment, in the same way as the sign-in entry activity.
 * handle builds a client from the app id stored by WechatPayBridge and passes the intent to the
 * SDK, which calls onResp. onResp publishes a status-only JSON payload and then returns to
 * MainActivity. Unlike the sign-in handler, a response of any other type also returns to the app,
 * and the payload carries no code or state.
 */
package com.sollelix.xiaozhi.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.sollelix.xiaozhi.MainActivity
import com.sollelix.xiaozhi.WechatPayBridge
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        val appId = WechatPayBridge.storedAppId(this)
        // A missing app id returns to the app without publishing a result.
        if (appId.isNullOrBlank()) {
            returnToApp()
            return
        }

        val api = WXAPIFactory.createWXAPI(this, appId, true)
        api.registerApp(appId)
        // An intent the SDK rejects brings no onResp, so control has to go back here.
        if (!api.handleIntent(intent, this)) {
            returnToApp()
        }
    }

    override fun onReq(request: BaseReq) = Unit

    override fun onResp(response: BaseResp) {
        // A non-payment response skips publishing but still closes this activity.
        if (response.type != ConstantsAPI.COMMAND_PAY_BY_WX) {
            returnToApp()
            return
        }

        val payload = JSONObject()
        // Only cancel and success get their own status; every other errCode becomes "failed" with
        // a fixed message saying the result still needs confirming.
        when (response.errCode) {
            BaseResp.ErrCode.ERR_OK -> payload.put("status", "success")
            BaseResp.ErrCode.ERR_USER_CANCEL -> payload.put("status", "cancelled")
            else -> payload.put("status", "failed").put("message", "支付结果待确认")
        }

        WechatPayBridge.publish(this, payload)
        returnToApp()
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings back the existing MainActivity instead of stacking a new
     * one.
     */
    private fun returnToApp() {
        val main = Intent(this, MainActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        startActivity(main)
        finish()
    }
}
