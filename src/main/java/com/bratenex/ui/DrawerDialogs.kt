/*
 * Builds the dialogs opened from the home menus. Most share DrawerDialog, which places their body
 * in a vertically scrolling column; the rest use a bare Dialog with a dark rounded card. Each
 * keeps its form fields and loading flags in remembered state and reads preferences through
 * PreferencesManager. Server calls go through NetworkModule.apiService, launched in a coroutine
 * scope tied to the dialog, so leaving the composition cancels pending calls. Caught failures
 * become a toast, a status text or nothing.
 */
package com.bratenex.ui

import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.bratenex.R
import com.bratenex.data.NetworkModule
import com.bratenex.data.PreferencesManager
import com.bratenex.data.WatchHistoryItem
import com.bratenex.ui.theme.CardDarkSurface
import kotlinx.coroutines.launch

// The dialogs the home screens open from the drawer (phone) or the sidebar (TV).

/** A dialog with a title, a scrollable body and a "Kapat" button that calls onDismiss. */
@Composable
private fun DrawerDialog(title: String, onDismiss: () -> Unit, body: @Composable ColumnScope.() -> Unit) {
    // spacedBy(8.dp) puts an 8dp gap between every child the body emits. The scroll state is
    // remembered, so the scroll position survives recomposition.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp), content = body) },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Kapat") } }
    )
}

@Composable
fun SettingsDialog(onDismiss: () -> Unit, prefManager: PreferencesManager, onClearHistory: () -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The profile is read once per dialog. The three fields start from its first, second and third
    // values and then live only in this dialog's state until KAYDET is pressed.
    val profile = remember { prefManager.getProfile() }
    var name by remember { mutableStateOf(profile.first) }
    var surname by remember { mutableStateOf(profile.second) }
    var email by remember { mutableStateOf(profile.third) }
    // Initialised once from preferences. The switch below writes each change straight back,
    // independent of the KAYDET button.
    var autoStartLiveTv by remember { mutableStateOf(prefManager.isAutoStartLiveTv()) }
    DrawerDialog("👤 Profil / Ayarlar", onDismiss) {
        OutlinedTextField(name, { name = it }, label = { Text("Ad") }, singleLine = true)
        OutlinedTextField(surname, { surname = it }, label = { Text("Soyad") }, singleLine = true)
        OutlinedTextField(email, { email = it }, label = { Text("E-posta") }, singleLine = true)
        // The profile is kept on the device at once; the server registration that follows may
        // fail without undoing it. The dialog closes after the attempt.
        Button(onClick = {
            prefManager.saveProfile(name, surname, email)
            scope.launch {
                // Any Exception from registerEmail is caught, so the toast and onDismiss below
                // follow every attempt that ends that way.
                try {
                    // The device's ANDROID_ID is sent alongside the typed fields.
                    val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                    NetworkModule.apiService.registerEmail(deviceId = deviceId, email = email, name = name, surname = surname)
                } catch (e: Exception) {}
                Toast.makeText(context, "Profil kaydedildi.", Toast.LENGTH_SHORT).show()
                onDismiss()
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("KAYDET") }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Açılışta Canlı TV'yi başlat", Modifier.weight(1f))
            Switch(autoStartLiveTv, { autoStartLiveTv = it; prefManager.setAutoStartLiveTv(it) })
        }
        // Clears the stored history first, then calls onClearHistory so the caller can refresh any
        // list it holds. The dialog stays open.
        TextButton(onClick = {
            prefManager.saveWatchHistory(emptyList())
            onClearHistory()
            Toast.makeText(context, "İzleme geçmişi temizlendi.", Toast.LENGTH_SHORT).show()
        }) { Text("İzleme geçmişini temizle") }
        // A failed delete leaves the profile on the device and the dialog open.
        TextButton(onClick = {
            scope.launch {
                try {
                    val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                    // Sends the email currently in the field, which differs from the stored one if
                    // it was edited without pressing KAYDET.
                    NetworkModule.apiService.deleteAccount(email = email, deviceId = deviceId)
                    // Reached only when deleteAccount returns without throwing. The three empty
                    // strings then become the stored profile.
                    prefManager.saveProfile("", "", "")
                    Toast.makeText(context, "Hesabınız silindi.", Toast.LENGTH_SHORT).show()
                    onDismiss()
                } catch (e: Exception) {
                    Toast.makeText(context, "Hesap silinemedi.", Toast.LENGTH_SHORT).show()
                }
            }
        }) { Text("Hesabımı sil", color = Color(0xFFE53935)) }
    }
}

@Composable
fun WatchHistoryDialog(
    onDismiss: () -> Unit,
    prefManager: PreferencesManager,
    onClearHistory: () -> Unit = {},
    onNavigateToPlayer: (String, String, Boolean, Map<String, String>, Boolean, String, Long) -> Unit
) {
    // A snapshot taken once when the dialog opens, wrapped as a state list so changes made to it
    // recompose its readers. Changes to preferences made elsewhere while the dialog is open are
    // not picked up.
    val history = remember { prefManager.getWatchHistory().toMutableStateList() }
    Dialog(onDismissRequest = onDismiss) {
        // The content gets a card of fixed 450dp height with 20dp corners.
        Column(Modifier.fillMaxWidth().height(450.dp).clip(RoundedCornerShape(20.dp)).background(CardDarkSurface)) {
            with(WatchHistoryDialogContent(history, onDismiss, onNavigateToPlayer, prefManager, onClearHistory)) { Content() }
        }
    }
}

/**
 * One history row; a click closes the dialog and resumes the item at its saved position, in the
 * web view when its URL is an embed page, as resolveStreamUrl tells.
 */
@Composable
fun WatchHistoryEntry(
    item: WatchHistoryItem,
    onDismiss: () -> Unit,
    onNavigateToPlayer: (String, String, Boolean, Map<String, String>, Boolean, String, Long) -> Unit
) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable {
            onDismiss()
            // Closes the dialog before navigating. The arguments are the stored URL as is, an
            // empty string, the flag from resolveStreamUrl, an empty map, a .m3u8 test, the title
            // and the saved position. The test ignores case, so a URL ending in Play.M3U8 counts.
            onNavigateToPlayer(item.url, "", resolveStreamUrl(item.url).second, emptyMap(), item.url.lowercase().contains(".m3u8"), item.title, item.position)
        }.padding(10.dp)
    ) {
        Text(item.title, color = Color.White)
        // Integer division by 60000 gives whole minutes from milliseconds. A position of 125000
        // shows 2 dk.
        Text("Kaldığı yer: ${item.position / 60000} dk", color = Color.Gray)
    }
}

/** isPremium() lifts the ad gate before playback; the button opens the request form. */
@Composable
fun PremiumDialog(onDismiss: () -> Unit, onNavigateToRequest: () -> Unit) {
    val context = LocalContext.current
    // Read once per dialog through a fresh PreferencesManager for this context. A change while the
    // dialog is open does not update the text.
    val isPremium = remember { PreferencesManager(context).isPremium() }
    DrawerDialog("💎 Premium Paketler", onDismiss) {
        Text(if (isPremium) "Premium üyeliğiniz aktif." else "Premium üyelikle içerikler reklamsız açılır.")
        Button(onClick = onNavigateToRequest, modifier = Modifier.fillMaxWidth()) { Text("PREMİUM TALEBİ OLUŞTUR") }
    }
}

@Composable
fun PremiumRequestDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isSubmitting = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val surname = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    // Rebuilt on every recomposition, but it always receives the same remembered state objects,
    // not copies of their values.
    val submitter = PremiumRequestSubmitter(context, onDismiss, isSubmitting, name, surname, phone, email, note)
    DrawerDialog("💎 Premium Talebi", onDismiss) {
        // One field per pair, shown in this order. Each field writes its own MutableState
        // directly.
        listOf("Ad" to name, "Soyad" to surname, "Telefon" to phone, "E-posta" to email, "Not" to note).forEach { (label, field) ->
            OutlinedTextField(field.value, { field.value = it }, label = { Text(label) })
        }
        // Disabled while isSubmitting is true. The button's content is chosen from the same flag.
        Button(
            onClick = { scope.launch { submitter() } },
            enabled = !isSubmitting.value,
            modifier = Modifier.fillMaxWidth(),
            content = { with(PremiumRequestButtonContent(isSubmitting)) { invoke() } }
        )
    }
}

@Composable
fun SupportDialog(onDismiss: () -> Unit, onNavigateToMessaging: () -> Unit, onNavigateToPremiumRequest: () -> Unit) {
    DrawerDialog("💬 İletişim / Destek", onDismiss) {
        Button(onClick = onNavigateToMessaging, modifier = Modifier.fillMaxWidth()) { Text("MESAJ GÖNDER") }
        Button(onClick = onNavigateToPremiumRequest, modifier = Modifier.fillMaxWidth()) { Text("PREMİUM TALEBİ") }
    }
}

/** This device's messages (getMessages) and a field that sends a new one, then reloads the list. */
@Composable
fun SupportMessagingDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once and reused for both loading and sending, so both calls name the same device.
    val deviceId = remember { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) }
    val messages = remember { mutableStateListOf<Map<String, Any>>() }
    var input by remember { mutableStateOf("") }
    var isSending by remember { mutableStateOf(false) }
    // Replaces the whole list with the server's data; a null data field gives an empty list. On
    // any Exception the previous list stays as it was.
    val loadMessages: suspend () -> Unit = {
        try {
            val resp = NetworkModule.apiService.getMessages(deviceId = deviceId)
            messages.clear()
            messages.addAll(resp.data ?: emptyList())
        } catch (e: Exception) {}
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("💬 Destek Mesajları") },
        text = {
            LaunchedEffect(Unit) { loadMessages() }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                LazyColumn(Modifier.heightIn(max = 240.dp)) {
                    items(messages) { Text(it["message"]?.toString() ?: "", Modifier.padding(vertical = 4.dp)) }
                }
                OutlinedTextField(input, { input = it }, label = { Text("Mesajınız") }, modifier = Modifier.fillMaxWidth())
            }
        },
        confirmButton = {
            Button(enabled = input.isNotBlank() && !isSending, onClick = {
                scope.launch {
                    isSending = true
                    try {
                        NetworkModule.apiService.sendMessage(deviceId = deviceId, message = input)
                        // Cleared only after a successful send, so a failed message stays in the
                        // field for another try. The reload that follows brings the server's
                        // updated list.
                        input = ""
                        loadMessages()
                    } catch (e: Exception) {
                        Toast.makeText(context, "Mesaj gönderilemedi.", Toast.LENGTH_SHORT).show()
                    } finally {
                        // Reset in finally, so the button comes back after success and failure
                        // alike.
                        isSending = false
                    }
                }
            }) { Text("GÖNDER") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Kapat") } }
    )
}

@Composable
fun LegalDialog(onDismiss: () -> Unit, onNavigateToCopyright: () -> Unit) {
    DrawerDialog("⚖️ Yasal Uyarı", onDismiss) {
        Text("Sistemimizde içerik barındırılmamaktadır. Uygulama, internette herkese açık kaynaklardaki bağlantıları listeler.")
        Button(onClick = onNavigateToCopyright, modifier = Modifier.fillMaxWidth()) { Text("TELİF HAKKI BİLDİRİMİ") }
    }
}

@Composable
fun CopyrightDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val movieName = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }
    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(CardDarkSurface)) {
            with(CopyrightDialogCardContent(onDismiss, name, email, movieName, message, isSubmitting, scope, context)) { invoke() }
        }
    }
}

/** The current announcement from get_announcement, or a note that there is none. */
@Composable
fun AnnouncementsDialog(onDismiss: () -> Unit) {
    var announcement by remember { mutableStateOf<Map<String, Any>?>(null) }
    // Starts true, so the first frame shows the loading text rather than the no-announcement text.
    var isLoading by remember { mutableStateOf(true) }
    DrawerDialog("📢 Duyurular", onDismiss) {
        // Loaded from the dialog's own content, which is composed after the call that shows it.
        LaunchedEffect(Unit) {
            try {
                val resp = NetworkModule.apiService.getAnnouncementFromUrl("api.php?action=get_announcement&api_key=YOUR_API_KEY")
                // Any other status leaves announcement null, which then shows the same text as
                // having no announcement.
                if (resp.status == "success") announcement = resp.data
            } catch (e: Exception) {}
            // Runs after success, after a non-success status and after a caught exception, so the
            // loading text ends in each of these cases.
            isLoading = false
        }
        val message = announcement?.get("message")?.toString() ?: ""
        when {
            isLoading -> Text("Yükleniyor...")
            // An announcement whose message is missing or blank is treated as no announcement.
            message.isBlank() -> Text("Şu anda duyuru bulunmuyor.")
            else -> {
                announcement?.get("title")?.let { Text(it.toString(), color = Color(0xFFC5A059)) }
                Text(message)
            }
        }
    }
}

/** Whether the server answers the ping (stats.php), and the device ID the server knows this device by. */
@Composable
fun ServerInfoDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val deviceId = remember { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) }
    var status by remember { mutableStateOf("Kontrol ediliyor...") }
    DrawerDialog("🖥️ Sunucu Bilgisi", onDismiss) {
        LaunchedEffect(Unit) {
            // Only whether the call returns matters and the reply is ignored. Any Exception reads
            // as Bağlantı yok.
            status = try {
                NetworkModule.apiService.getUserStatsFromUrl("stats.php?action=ping&api_key=YOUR_API_KEY&device_id=$deviceId")
                "Bağlı"
            } catch (e: Exception) {
                "Bağlantı yok"
            }
        }
        Text("Sunucu: $status")
        Text("Cihaz ID: $deviceId")
    }
}

@Composable
fun AboutDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Read once from the installed package's info.
    val versionName = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
    DrawerDialog("ℹ️ Hakkında", onDismiss) {
        Text("${context.getString(R.string.app_name)} $versionName")
    }
}
