/*
 * Sends a premium request made of the device's ANDROID_ID and the current values of the five form
 * fields, then reports the outcome with a toast. The shared isSubmitting flag is raised first and
 * cleared in finally, so it drops back on success, failure and cancellation alike. As a suspend
 * operator, it can run only from a coroutine.
 */
package com.bratenex.ui

import android.content.Context
import android.provider.Settings
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.bratenex.data.NetworkModule
import java.util.concurrent.CancellationException

class PremiumRequestSubmitter(
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val isSubmitting: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val surname: MutableState<String>,
    private val phone: MutableState<String>,
    private val email: MutableState<String>,
    private val note: MutableState<String>
) {

    suspend operator fun invoke() {
        isSubmitting.value = true
        try {
            // The ID is read again on each submission, not cached.
            val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            NetworkModule.apiService.submitPremiumRequest(
                deviceId = deviceId,
                name = name.value,
                surname = surname.value,
                phone = phone.value,
                email = email.value,
                note = note.value
            )
            
            Toast.makeText(context, "Talebiniz başarıyla iletilmiştir.", Toast.LENGTH_LONG).show()
            // Reached only when the request returned without throwing.
            onDismiss()
        } catch (e: Exception) {
            // A cancelled request is let through; a failure is reported and the dialog stays open
            if (e is CancellationException) throw e
            Toast.makeText(context, "Talebiniz gönderilemedi, tekrar deneyin.", Toast.LENGTH_SHORT).show()
        } finally {
            isSubmitting.value = false
        }
    }
}
