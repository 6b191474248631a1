/*
 * Gets a quote before a note's summary is regenerated, using the current language and
 * requirements. If the quote reports token use, it only raises the confirm-charge flag for the UI
 * to act on. Otherwise it regenerates at once with confirm = false. The quoting flag stays on for
 * the whole call.
 */
package app.valmeto.mobile

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun regenerateSummary(
    model: ValmetoViewModel,
    note: LessonNote,
    noteId: String,
    quotingState: MutableState<Boolean>,
    languageState: MutableState<String>,
    requirementsState: MutableState<String>,
    confirmChargeState: MutableState<Boolean>,
    noticeState: MutableState<String?>
) {
    quotingState.value = true
    try {
        val quote = model.quoteRecordingSummary(note, languageState.value, requirementsState.value)
        // optBoolean returns false when the key is absent, so such a quote regenerates without
        // asking.
        if (quote.optBoolean("usesTokens")) {
            confirmChargeState.value = true
        } else {
            model.regenerateRecordingSummary(noteId, languageState.value, requirementsState.value, confirm = false)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        noticeState.value = recordingCopy(
            zh = "暂时无法确认重新总结额度，请检查网络与登录账号。",
            en = "Could not check regeneration allowance. Check your connection and account."
        )
    } finally {
        // The flag clears after success, failure or cancellation.
        quotingState.value = false
    }
}
