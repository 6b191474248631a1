package app.valmeto.mobile

import android.content.Context

import androidx.compose.runtime.MutableState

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
    // Reached after success or failure because runCatching captures the exception, so busy is
    // cleared either way.
    busy.value = false
}
