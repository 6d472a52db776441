/*
 * Handles the WeChat SDK callback for a sign-in request: it turns a SendAuth response into a JSON
 * payload for WechatBridge and then brings MainActivity back to the front. A launch or a repeat
 * delivery of the activity goes to handle. handle builds an API client from the stored app id and
 * passes the intent to the SDK, which calls onResp. A missing app id, an intent the SDK rejects
 * and a published auth response each end in returnToApp.
 */
package com.sollelix.xiaozhi.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.sollelix.xiaozhi.MainActivity
import com.sollelix.xiaozhi.WechatBridge
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This makes getIntent return the newest callback instead of the intent that first started
        // the activity.
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        val appId = WechatBridge.storedAppId(this)
        // Without an app id no client can be built, so the app gets control back but receives no
        // payload.
        if (appId.isNullOrBlank()) {
            returnToApp()
            return
        }

        val api = WXAPIFactory.createWXAPI(this, appId, true)
        api.registerApp(appId)
        // An intent that the SDK can't handle brings no onResp, so control goes back the same way.
        if (!api.handleIntent(intent, this)) returnToApp()
    }

    override fun onReq(request: BaseReq) = Unit

    override fun onResp(response: BaseResp) {
        // A response of another type is dropped, and this path does not finish the activity.
        if (response.type != ConstantsAPI.COMMAND_SENDAUTH) return
        val resp = response as SendAuth.Resp
        // The state is sent back, with "" in place of null, so the receiver can match it to its
        // request.
        val payload = JSONObject().put("state", resp.state ?: "")
        val code = resp.code
        when {
            // ERR_OK with a blank code falls through to else; for example, errCode ERR_OK with
            // code "" gives status "failed".
            response.errCode == BaseResp.ErrCode.ERR_OK && !code.isNullOrBlank() ->
                payload.put("status", "success").put("code", resp.code)
            response.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ->
                payload.put("status", "cancelled")
            else ->
                payload.put("status", "failed")
                    .put("message", "微信授权未完成，请重试")
        }
        WechatBridge.publish(this, payload)
        returnToApp()
    }

    private fun returnToApp() {
        // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity through onNewIntent
        // and removes the activities above it.
        val main = Intent(this, MainActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        startActivity(main)
        finish()
    }
}
