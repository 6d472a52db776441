/*
 * Compose effect cleanup; disposing it clears the shared WechatBridge listener.
 */
package com.sollelix.xiaozhi

import androidx.compose.runtime.DisposableEffectResult

private class LoginDisposeResult : DisposableEffectResult {
    override fun dispose() {
        WechatBridge.listener = null
    }
}
