/*
 * On dispose, unregisters its callback from WechatPayBridge.
 */
package com.sollelix.xiaozhi

import androidx.compose.runtime.DisposableEffectResult

class WechatListenerDisposable(
    private val callback: Function1<Any?, Unit>
) : DisposableEffectResult {
    override fun dispose() {
        // Identity check leaves a newer listener from another registration in place.
        if (WechatPayBridge.listener === callback) {
            WechatPayBridge.listener = null
        }
    }
}
