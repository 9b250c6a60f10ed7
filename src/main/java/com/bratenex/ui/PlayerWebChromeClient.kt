/*
 * Refuses every request to open a new window, so pages cannot spawn pop-up windows.
 */
package com.bratenex.ui

import android.webkit.WebChromeClient
import android.webkit.WebView

class PlayerWebChromeClient : WebChromeClient() {
    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: android.os.Message?): Boolean {
        return false
    }
}
