package com.bratenex.ui

import android.content.Context
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bratenex.data.NetworkModule
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Item content of the copyright report dialog's list.
@Composable
    fun LazyItemScope.CopyrightDialogContent(
        onDismiss: () -> Unit,
        name: MutableState<String>,
        email: MutableState<String>,
        movieName: MutableState<String>,
        message: MutableState<String>,
        isSubmitting: MutableState<Boolean>,
        scope: CoroutineScope,
        context: Context,
    ) {
            Text(
                text = "🛡️ Telif Hakkı Bildirimi",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = "Sistemimizde içerik barındırılmamaktadır. Telif hakkı ihlali olduğunu düşündüğünüz içeriği bize bildirin.",
                color = Color.White.copy(0.7f),
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(20.dp))

            // Each field writes straight back into its caller-owned state with no trimming or
            // checking, so text is sent exactly as typed.
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Ad") }
            )

            // Email is left out of the button's enable condition, so a report can go out with an
            // empty email.
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("E-posta") }
            )

            OutlinedTextField(
                value = movieName.value,
                onValueChange = { movieName.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("İçerik") }
            )

            // minLines = 3 keeps at least three lines of height for a longer message.
            OutlinedTextField(
                value = message.value,
                onValueChange = { message.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Mesaj") },
                minLines = 3
            )

            Spacer(Modifier.height(24.dp))

            Button(
                onClick = {
                    scope.launch {
                        // Set before any work so the button disables at once, which stops a second
                        // tap from launching a duplicate send while the first is in flight.
                        isSubmitting.value = true
                        try {
                            // ANDROID_ID can be null; the !! below then throws, the catch reports
                            // it, nothing is sent and the dialog stays open.
                            val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                            // For example, name "A", email empty, content "X" and message "Hi"
                            // give the header line followed by "Ad: A", "E-posta: ", "İçerik: X"
                            // and "Mesaj: Hi", each on its own line.
                            val fullMessage = "[TELİF BİLDİRİMİ]\nAd: ${name.value}\nE-posta: ${email.value}\nİçerik: ${movieName.value}\nMesaj: ${message.value}"
                            NetworkModule.apiService.sendMessage(
                                deviceId = deviceId!!,
                                message = fullMessage
                            )
                            // Reached only if sendMessage returned without throwing; on any failure
                            // the dismissal is skipped and an error toast shows instead.
                            Toast.makeText(context, "Bildiriminiz başarıyla iletilmiştir.", Toast.LENGTH_LONG).show()
                            onDismiss()
                        } catch (e: Exception) {
                            // A cancelled send is let through; a failure is reported and the
                            // button is re-enabled below.
                            if (e is CancellationException) throw e
                            Toast.makeText(context, "Bildiriminiz gönderilemedi, tekrar deneyin.", Toast.LENGTH_SHORT).show()
                        } finally {
                            // finally runs on success, failure and cancellation alike, so the flag
                            // is always cleared and the button comes back. After a success this
                            // runs after onDismiss has already been called.
                            isSubmitting.value = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = !isSubmitting.value && name.value.isNotBlank() && movieName.value.isNotBlank() && message.value.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF4444)),
                content = {
                    if (isSubmitting.value) {
                        // The 24dp spinner replaces the label while sending, inside the 50dp-high
                        // button.
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
                    } else {
                        Text("BİLDİRİMİ GÖNDER", color = Color.White, fontWeight = FontWeight.Bold)
                    }
                }
            )

            // Cancel calls onDismiss directly. It neither cancels a send already launched nor
            // clears the fields, which stay in the caller's state.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.padding(top = 8.dp),
                content = { Text("İptal") }
            )
    }
