package app.valmeto.mobile

/**
 * Body holds the queued request JSON; status is "pending" or "retry".
 */
data class NotebookImport(val id:String,val bookId:String,val body:String,val status:String)
