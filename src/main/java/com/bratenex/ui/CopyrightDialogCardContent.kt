package com.bratenex.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

class CopyrightDialogCardContent(
    private val onDismiss: () -> Unit,
    private val name: MutableState<String>,
    private val email: MutableState<String>,
    private val movieName: MutableState<String>,
    private val message: MutableState<String>,
    private val isSubmitting: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context
) {

    /**
     * As a member extension on ColumnScope, it can be called only where both this instance and a
     * column receiver are in scope.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        LazyColumn(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A single item is enough for the whole form to scroll when it is taller than the
            // space it gets.
            item {
                CopyrightDialogContent(
                    onDismiss = onDismiss,
                    name = name,
                    email = email,
                    movieName = movieName,
                    message = message,
                    isSubmitting = isSubmitting,
                    scope = scope,
                    context = context
                )
            }
        }
    }
}
