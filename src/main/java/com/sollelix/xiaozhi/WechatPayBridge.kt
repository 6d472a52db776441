/*
 * Launches a WeChat app payment and relays its outcome through private SharedPreferences. start
 * checks the params, then whether WeChat is installed, then registration, in that order. It saves
 * the app id for storedAppId and sends the PayReq, and it reports each outcome as a
 * WechatPayLaunchResult. publish stores a result as JSON text that consumePending later delivers
 * to listener.
 */
package com.sollelix.xiaozhi

import android.content.Context
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject

object WechatPayBridge {
    var listener: ((JSONObject) -> Unit)? = null

    private const val PREFS = "xiaozhi_wechat_pay"
    private const val APP_ID = "app_id"
    private const val PENDING_RESULT = "pending_result"

    fun start(context: Context, params: WechatAppPayParams): WechatPayLaunchResult {
        // This check runs first, so blank fields return INVALID_PARAMS without touching the SDK or
        // the preferences.
        if (!params.isComplete()) return WechatPayLaunchResult.INVALID_PARAMS
        val api = WXAPIFactory.createWXAPI(context.applicationContext, params.appId, true)
        if (!api.isWXAppInstalled) return WechatPayLaunchResult.NOT_INSTALLED
        // A failed registration reports SEND_FAILED, the same as a failed send, and leaves the
        // stored app id unchanged.
        if (!api.registerApp(params.appId)) return WechatPayLaunchResult.SEND_FAILED
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(APP_ID, params.appId)
            .apply()
        // The send's boolean maps straight to STARTED or SEND_FAILED; the app id is already saved
        // in either case.
        return if (
            api.sendReq(
                PayReq().apply {
                    appId = params.appId
                    partnerId = params.partnerId
                    prepayId = params.prepayId
                    packageValue = params.packageValue
                    nonceStr = params.nonceStr
                    timeStamp = params.timeStamp
                    sign = params.sign
                },
            )
        ) {
            WechatPayLaunchResult.STARTED
        } else {
            WechatPayLaunchResult.SEND_FAILED
        }
    }

    fun storedAppId(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(APP_ID, null)

    fun publish(context: Context, result: JSONObject) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(PENDING_RESULT, result.toString())
            .apply()
    }

    fun consumePending(context: Context) {
        // The pending entry is removed only after a listener exists and the text parses; otherwise
        // it stays stored for a later call.
        val callback = listener ?: return
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = preferences.getString(PENDING_RESULT, null) ?: return
        val result = runCatching { JSONObject(raw) }.getOrNull() ?: return
        preferences.edit().remove(PENDING_RESULT).apply()
        callback(result)
    }
}
