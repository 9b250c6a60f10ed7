/*
 * Replaces Toast.makeText under Robolectric with a version that builds the toast on the main
 * looper.
 */
package com.bratenex

import android.content.Context
import android.os.Looper
import android.widget.Toast
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/**
 * Under the compose test's dispatcher a network call resumes on OkHttp's thread, which has no Looper
 * for a Toast (on a device it resumes on the main thread): every test builds toasts on the main
 * looper (robolectric.properties lists this shadow).
 */
@Implements(Toast::class)
class AnyThreadToast : ShadowToast() {
    companion object {
        @JvmStatic @Implementation(methodName = "makeText")
        fun makeTextOnMainLooper(context: Context, text: CharSequence, duration: Int): Toast =
            Toast(context, Looper.getMainLooper()).apply { setText(text); setDuration(duration) }
    }
}
