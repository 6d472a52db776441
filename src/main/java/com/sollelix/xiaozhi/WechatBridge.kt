/*
 * Starts a WeChat login through the WeChat SDK and passes its result on through private
 * SharedPreferences. start saves the app id, which storedAppId reads back, before it sends the
 * auth request. publish stores a result as JSON text, and consumePending later reads it once and
 * hands it to listener.
 */
package com.sollelix.xiaozhi

import android.content.Context
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject

object WechatBridge {
    var listener: ((JSONObject) -> Unit)? = null
    private const val PREFS = "xiaozhi_wechat_auth"
    private const val APP_ID = "app_id"
    private const val PENDING_RESULT = "pending_result"

    fun start(context: Context, config: JSONObject): Boolean {
        val appId = config.optString("app_id")
        val api = WXAPIFactory.createWXAPI(context, appId, true)
        // Returns false before registering or saving anything when WeChat isn't installed; false
        // also comes back when sendReq fails.
        if (!api.isWXAppInstalled) return false
        api.registerApp(appId)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(APP_ID, appId).apply()
        return api.sendReq(SendAuth.Req().apply {
            // Scope falls back to snsapi_userinfo when the config lacks it, and a missing state
            // becomes an empty string.
            scope = config.optString("scope", "snsapi_userinfo")
            state = config.optString("state")
        })
    }

    fun storedAppId(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(APP_ID, null)

    fun publish(context: Context, result: JSONObject) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(PENDING_RESULT, result.toString()).apply()
    }

    fun consumePending(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(PENDING_RESULT, null) ?: return
        // The entry is cleared before parsing and before the listener is checked, so invalid JSON
        // or a null listener means the stored result is gone.
        prefs.edit().remove(PENDING_RESULT).apply()
        runCatching { JSONObject(raw) }.getOrNull()?.let { listener?.invoke(it) }
    }
}
