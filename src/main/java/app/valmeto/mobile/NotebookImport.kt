package app.valmeto.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Body holds the queued request JSON; status is "pending" or "retry".
 */
data class NotebookImport(val id:String,val bookId:String,val body:String,val status:String)

/**
 * Queues a document or web request (its requestId, action and content) for the notebook, then
 * runs it; a queued request that does not finish stays for "继续查询原任务". A guest is sent to
 * sign in first.
 */
internal fun startImport(owner: String, onAccount: () -> Unit, workspace: NotebookWorkspace, bookId: String, notice: MutableState<String>, envelope: JSONObject) {
    if (owner == "guest") { notice.value = "请先登录以添加资料"; return onAccount() }
    if (workspace.busy) { notice.value = "上一项资料仍在处理，请稍候"; return }
    workspace.runImport(owner, workspace.store.queueImport(owner, bookId, envelope))
}
