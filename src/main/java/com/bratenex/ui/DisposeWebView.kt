/*
 * Tears down the held WebView when its Compose effect is disposed, and does nothing if no WebView
 * is set.
 */
package com.bratenex.ui

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class DisposeWebView(
    private val webViewInstance: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        webViewInstance.value?.apply {
            stopLoading()
            // A blank page replaces the current content before destroy.
            loadUrl("about:blank")
            destroy()
        }
    }
}
