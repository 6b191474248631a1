/*
 * Reads the checked action strings stored for this owner and note id.
 */
package app.valmeto.mobile

internal fun checkedActions(localNotes: RecordingInsightsStore, checklistOwner: String, note: LessonNote): Set<String> {
    return localNotes.checked(checklistOwner, note.id)
}
