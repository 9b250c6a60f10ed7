package com.bratenex.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun runSplashStatusSequence(statusText: MutableState<String>) {
        delay(500)
        statusText.value = "GÜVENLİ BAĞLANTI KURULUYOR..."
        delay(500)
        statusText.value = "SİNEMA VERİ TABANI EŞLENİYOR..."
        delay(500)
        statusText.value = "PREMIUM MODÜLLER YÜKLENİYOR..."
        delay(500)
        statusText.value = "DONANIM HIZLANDIRMA AKTİF..."
        delay(300)
        statusText.value = "HAZIR. İYİ SEYİRLER..."
}
