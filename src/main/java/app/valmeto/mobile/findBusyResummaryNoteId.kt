/*
 * Gives the first busy resummary task's note id; a lookup error also yields null.
 */
package app.valmeto.mobile

internal fun ValmetoViewModel.findBusyResummaryNoteId(owner: String): String? =
    runCatching {
        aiWork.tasks(owner)
            .find { it.kind == "resummary" && it.busy }
            ?.noteId
    }.getOrNull()
