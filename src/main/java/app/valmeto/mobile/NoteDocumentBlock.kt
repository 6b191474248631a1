package app.valmeto.mobile

/** One note block; [kind] defaults to paragraph. */
data class NoteDocumentBlock(
    val text: String,
    val kind: String = "paragraph",
    val level: Int = 0,
)
