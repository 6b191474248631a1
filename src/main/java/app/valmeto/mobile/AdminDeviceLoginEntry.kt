/*
 * The composable checks whether the refreshed account profile marks a developer each time the
 * cloud session's user changes, and it renders nothing for anyone else. A button press sets busy,
 * clears the error and launches requestAdminDeviceLoginCode. That function writes the fetched code
 * or a status message into the shared state holders, then clears busy. A non-empty code opens a
 * dialog that shows it and can copy it to the clipboard, and dismissing the dialog empties the
 * code to close it.
 */
package app.valmeto.mobile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

/**
 * Runs after the caller has set busy to true, and resets busy after both success and failure so
 * the button becomes enabled again.
 */
private suspend fun requestAdminDeviceLoginCode(
    context: Context,
    code: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching { CloudAccountClient(context).adminLoginCode() }
        .onSuccess { code.value = it }
        .onFailure {
            error.value = settingsStatus(
                it.message ?: "",
                "Unable to create a code. Please try again."
            )
        }
    busy.value = false
}

/**
 * Settings' admin entry, shown to a developer account only: a one-time code that signs a device in
 * to the admin console.
 */
@Composable
internal fun AdminDeviceLoginEntry(vm: ValmetoViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    var developer by remember { mutableStateOf(false) }
    // Keyed on the user id, so signing in or switching accounts runs the check again, and any
    // failure of the profile fetch counts as not a developer.
    LaunchedEffect(vm.cloudSession?.userId) {
        developer = vm.cloudSession != null && runCatching { vm.refreshedAccountProfile().isDeveloper }.getOrDefault(false)
    }
    // This early return skips both the button and the dialog.
    if (!developer) return
    Column {
        GlassOutlinedButton(onClick = {
            busy.value = true
            error.value = ""
            scope.launch { requestAdminDeviceLoginCode(context, code, error, busy) }
        }, enabled = !busy.value, content = ComposableSingletonsSettingsScreen.openAdminButtonLabel)
        if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
    }
    // An empty code means no dialog, and both Done and an outside dismissal reset the code to
    // empty.
    if (code.value.isNotEmpty()) {
        GlassAlertDialog(
            onDismissRequest = { code.value = "" },
            title = { Text(code.value, style = MaterialTheme.typography.headlineMedium) },
            confirmButton = { GlassButton(onClick = { code.value = "" }, content = ComposableSingletonsSettingsScreen.doneButtonLabel) },
            dismissButton = {
                GlassOutlinedButton(onClick = {
                    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("code", code.value))
                }, content = ComposableSingletonsSettingsScreen.copyCodeButtonLabel)
            },
        )
    }
}
