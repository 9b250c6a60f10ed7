/*
 * Starts the Compose UI from MainActivityContent and lets one statically stored key handler
 * intercept hardware key events before the activity's own dispatch.
 */
package com.bratenex

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MainActivityContent(this).invoke() }
    }

    // The player registers its remote-key handler here; it sees every key first.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        playerKeyHandler?.invoke(event) == true || super.dispatchKeyEvent(event)

    companion object {
        // Lives in the companion, so every instance shares one handler and the last assignment
        // wins. A null handler, or one that returns false, leaves the event to
        // super.dispatchKeyEvent.
        var playerKeyHandler: ((KeyEvent) -> Boolean)? = null
    }
}
