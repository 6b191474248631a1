/*
 * Sets the shown message about a failed AI history save, in English or Chinese depending on
 * AppLanguage.
 */
package app.valmeto.mobile

internal fun ValmetoViewModel.reportHistorySaveFailure() {
    message = if (AppLanguage.english) {
        "Could not save AI history on this device. Check storage space."
    } else {
        "AI 历史记录保存失败，请检查本机存储空间。"
    }
}
