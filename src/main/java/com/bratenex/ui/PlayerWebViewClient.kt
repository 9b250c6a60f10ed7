/*
 * Keeps an embedded player page full-screen and black, filters its navigations, and watches its
 * network requests for video streams. After each page finishes loading, a script is injected. Link
 * navigations stay inside the same WebView unless the scheme is not http(s) or the host looks
 * ad-related. Requests whose URL looks like an HLS playlist or an MP4 file are handed, on the main
 * thread, to interceptStream together with the shared URL, mode and header state.
 */
package com.bratenex.ui

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PlayerWebViewClient(
    private val scope: CoroutineScope,
    private val source: String?,
    private val currentIsIframe: MutableState<Boolean>,
    private val currentUrl: MutableState<String>,
    private val currentIsM3u8: MutableState<Boolean>,
    private val currentHeaders: MutableState<Map<String, String>?>
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // The background is set to black both when a page starts and again when it finishes.
        view?.setBackgroundColor(android.graphics.Color.BLACK)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        view?.setBackgroundColor(android.graphics.Color.BLACK)
        // After load, this script strips margins, pins video and iframe fullscreen at the top
        // z-index (2147483647), hides elements whose id or class contains "ad" (but not a video or
        // iframe, nor an element that holds one, e.g. a "header" or "loading" box), and starts the
        // first video.
        val js = """
            (function() {
                document.body.style.backgroundColor = 'black';
                document.body.style.margin = '0';
                document.body.style.padding = '0';
                document.documentElement.style.margin = '0';
                document.documentElement.style.padding = '0';
                document.documentElement.style.overflow = 'hidden';
                document.body.style.overflow = 'hidden';

                const style = document.createElement('style');
                style.innerHTML = `
                    html, body { 
                        background-color: black !important; 
                        color: white !important; 
                        margin: 0 !important; 
                        padding: 0 !important; 
                        overflow: hidden !important; 
                        width: 100vw !important; 
                        height: 100vh !important; 
                    } 
                    video, iframe { 
                        position: fixed !important; 
                        top: 0 !important; 
                        left: 0 !important; 
                        width: 100vw !important; 
                        height: 100vh !important; 
                        max-width: 100vw !important; 
                        max-height: 100vh !important; 
                        object-fit: cover !important; 
                        z-index: 2147483647 !important; 
                    }
                    .ads, .ad, [id*="ad"]:not(video, iframe, :has(video, iframe)), [class*="ad"]:not(video, iframe, :has(video, iframe)), .popup, .overlay { 
                        display: none !important; 
                        opacity: 0 !important; 
                        pointer-events: none !important; 
                    }
                `;
                document.head.appendChild(style);

                const vids = document.querySelectorAll('video');
                if (vids.length > 0) {
                    const v = vids[0];
                    v.style.position = 'fixed';
                    v.style.top = '0';
                    v.style.left = '0';
                    v.style.width = '100vw';
                    v.style.height = '100vh';
                    v.style.objectFit = 'cover';
                    v.style.zIndex = '2147483647';
                    v.play();
                }
            })();
        """.trimIndent()
        // No result callback is passed, so the script's outcome is ignored.
        view?.evaluateJavascript(js, null)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: android.webkit.WebResourceRequest?): Boolean {
        // A missing request returns false, which leaves the WebView to load it as usual.
        val urlStr = request?.url?.toString() ?: return false
        val scheme = request?.url?.scheme ?: ""
        // Any scheme not starting with "http", such as intent: or mailto:, is consumed and never
        // loaded. The https scheme also passes this prefix test.
        if (!scheme.startsWith("http")) return true
        // Navigations to ad-like hosts are swallowed; the path and query are not looked at, so a
        // "downloads" path or a "beta" page still loads.
        val uLower = (request?.url?.host ?: "").lowercase()
        // Matching is by substring anywhere in the lowercase host. A missing host becomes empty
        // and therefore passes.
        if (uLower.contains("ads") || uLower.contains("doubleclick") || uLower.contains("popads") || uLower.contains("adsterra") || uLower.contains("bet")) {
            return true
        }
        // Other links are loaded in this same view, and returning true keeps the system from
        // handling them as well.
        view?.loadUrl(urlStr)
        return true
    }

    override fun shouldInterceptRequest(view: WebView?, request: android.webkit.WebResourceRequest?): android.webkit.WebResourceResponse? {
        val urlStr = request?.url?.toString() ?: return null
        // Classification uses substrings of the whole lowercase URL, query included. For example,
        // "a/index.m3u8" counts as HLS but "a/seg.m3u8.ts" does not. Likewise, "a/movie.mp4"
        // counts as MP4 but "a/movie.mp4.js" does not.
        val uLower = urlStr.lowercase()
        
        val isM3u8Stream = uLower.contains(".m3u8") && !uLower.contains(".ts")
        val isMp4Stream = uLower.contains(".mp4") && !uLower.contains(".js") && !uLower.contains(".css")
        
        if (isM3u8Stream || isMp4Stream) {
            // WebView calls this method off the main thread, so the hand-off is launched on
            // Dispatchers.Main. The hand-off is not awaited, and a URL seen again is handed off
            // again.
            scope.launch(Dispatchers.Main) {
                interceptStream(view, urlStr, isM3u8Stream, request, source, currentIsIframe, currentUrl, currentIsM3u8, currentHeaders)
            }
        }
        // The request is never replaced. Returning super's response lets the WebView fetch it
        // normally, so this method only observes traffic.
        return super.shouldInterceptRequest(view, request)
    }
}
