/*
 * Records one action's checked flag in the store, keyed by owner and note id.
 */
package app.valmeto.mobile

internal fun checkAction(localNotes: RecordingInsightsStore, checklistOwner: String, note: LessonNote, action: String, checked: Boolean) {
    localNotes.check(checklistOwner, note.id, action, checked)
}
