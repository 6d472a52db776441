/*
 * Stops any load, then destroys the WebView when its disposable effect leaves composition.
 */
package com.sollelix.xiaozhi

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult

class WebViewDisposable(private val webView: WebView) : DisposableEffectResult {
    override fun dispose() {
        webView.stopLoading()
        webView.destroy()
    }
}
