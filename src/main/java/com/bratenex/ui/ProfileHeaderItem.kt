/*
 * Draws a tappable row with a gradient circle holding an initial, beside a column with the name
 * and an optional e-mail line. It reads the triple as first name, surname and e-mail, and it keeps
 * no state.
 */
package com.bratenex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * The drawer's profile card: the first letter of the name ("U" when empty), the full name
 * ("Kullanıcı" when empty) and the e-mail. A tap opens the settings.
 */
@Composable
fun ProfileHeaderItem(goldGradient: Brush, profileData: Triple<String, String, String>, showSettingsDialog: () -> Unit) {
    // The bottom padding comes before clip, so it stays outside the card as a gap. Clip comes
    // before background and clickable, so the fill and the ripple keep the 12 dp corners. The last
    // 12 dp of padding lies inside the tappable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 20.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(0.05f))
            .clickable(onClick = showSettingsDialog)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.size(48.dp).clip(CircleShape).background(goldGradient), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            // Locale.ROOT keeps the uppercasing independent of the device language: under a
            // Turkish locale "i" would become "İ", but here it becomes "I".
            Text(if (profileData.first.isNotEmpty()) profileData.first.take(1).uppercase(Locale.ROOT) else "U", color = Color.Black, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        Column {
            // Only the first name decides the fallback: ("", "Kaya", …) shows "Kullanıcı", and
            // ("Ali", "", …) shows "Ali " with a trailing space.
            Text(if (profileData.first.isNotEmpty()) "${profileData.first} ${profileData.second}" else "Kullanıcı", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            if (profileData.third.isNotEmpty()) Text(profileData.third, color = Color.Gray, fontSize = 12.sp)
        }
    }
}
