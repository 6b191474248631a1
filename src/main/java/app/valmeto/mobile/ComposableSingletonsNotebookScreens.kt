package app.valmeto.mobile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each piece of UI is a top-level lambda held in a val, so every use passes the same instance and
 * Compose can treat the slot argument as unchanged between recompositions. Each recordingCopy call
 * takes the Chinese text first and the English text second.
 */
private val newButtonContent: @Composable RowScope.() -> Unit = {
    DesignIcon("plus")
    Spacer(Modifier.width(6.dp))
    Text(recordingCopy("新建笔记", "New"), fontSize = 13.sp)
}

/**
 * The ColumnScope receiver means this can only be passed where a slot gives a Column scope, such
 * as WhiteCard's content.
 */
private val whiteCardContent: @Composable ColumnScope.() -> Unit = {
    Text(
        recordingCopy("让录音成为知识的一部分", "Turn recordings into knowledge"),
        style = MaterialTheme.typography.titleSmall,
    )
    Text(
        recordingCopy(
            "课堂总结与会议纪要可直接加入笔记本，和文件、网络资料一起提问。资料与对话保存在本机，并按账号隔离。",
            "Add class summaries and meeting notes alongside files and web sources. Sources and chat are stored locally by account.",
        ),
        color = muted,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}

/**
 * The LazyItemScope receiver matches the item { } block of a lazy list. Giving it as a separate
 * val keeps the card's content shared with any other caller of whiteCardContent.
 */
private val whiteCardItem: @Composable LazyItemScope.() -> Unit = {
    WhiteCard(content = whiteCardContent)
}

private val closeIcon: @Composable () -> Unit = {
    AppIcon(Icons.Filled.Close, recordingCopy("关闭", "Close"))
}

private val nameLabel: @Composable () -> Unit = {
    Text(recordingCopy("名称", "Name"))
}

private val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(recordingCopy("取消", "Cancel"))
}

private val saveButtonText: @Composable RowScope.() -> Unit = {
    Text(recordingCopy("保存", "Save"))
}

private val okButtonText: @Composable RowScope.() -> Unit = {
    Text(recordingCopy("知道了", "OK"))
}

private val notebookNoticeTitle: @Composable () -> Unit = {
    Text(recordingCopy("笔记提示", "Notebook notice"))
}

private val backToNotebooksText: @Composable RowScope.() -> Unit = {
    Text(recordingCopy("返回笔记本", "Back to notebooks"))
}

private val backIcon: @Composable () -> Unit = {
    AppIcon(Icons.Filled.ArrowBack, recordingCopy("返回", "Back"))
}

private val renameIcon: @Composable () -> Unit = {
    AppIcon(Icons.Filled.Edit, recordingCopy("重命名", "Rename"))
}

/**
 * This text tells users which file types are accepted and the 8 MB limit. Nothing here reads those
 * rules, so the wording has to be changed by hand when they change.
 */
private val supportedTypesText: @Composable LazyItemScope.() -> Unit = {
    Text(
        recordingCopy(
            "支持 TXT / MD / CSV / DOCX / XLSX、文字 PDF 和 JPG / PNG / WEBP，单文件最多 8 MB。向左滑动进入问答。",
            "TXT / MD / CSV / DOCX / XLSX, text PDFs and JPG / PNG / WEBP, up to 8 MB. Swipe left to chat.",
        ),
        color = muted,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}

private val continueOriginalTaskText: @Composable RowScope.() -> Unit = {
    Text(recordingCopy("继续查询原任务", "Continue original task"))
}

private val removePendingItemText: @Composable RowScope.() -> Unit = {
    Text(recordingCopy("移除待处理项，稍后重新添加", "Remove pending item"))
}

private val removeSourceIcon: @Composable () -> Unit = {
    AppIcon(Icons.Filled.Close, recordingCopy("移除此资料", "Remove source"))
}

/**
 * The Box fills whatever slot it is given so the 18 dp chevron stays centred regardless of the
 * slot's size.
 */
private val swipeLeftHint: @Composable () -> Unit = {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AppIcon(
            Icons.Filled.ChevronRight,
            recordingCopy("向左滑动进入问答", "Swipe left to chat"),
            modifier = Modifier.size(18.dp),
            tint = ink,
        )
    }
}

private val learnPromptContent: @Composable ColumnScope.() -> Unit = {
    Text(
        recordingCopy("你想从这些资料中了解什么？", "What would you like to learn from these sources?"),
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        recordingCopy(
            "可以比较不同文件、梳理课堂重点或总结会议结论。回答会引用资料，缺少依据时会说明。",
            "Compare sources, review a class or summarize a meeting. Answers cite sources and identify missing evidence.",
        ),
        color = muted,
    )
}

private val learnPromptItem: @Composable LazyItemScope.() -> Unit = {
    WhiteCard(content = learnPromptContent)
}

private val continueRetryText: @Composable RowScope.() -> Unit = {
    Text(recordingCopy("继续查询 / 重试", "Continue / retry"))
}

private val findSourcesText: @Composable () -> Unit = { Text(recordingCopy("查找公开资料", "Find public sources")) }

private val researchTopicText: @Composable () -> Unit = { Text(recordingCopy("想研究什么？", "Research topic")) }

private val searchAndAddText: @Composable RowScope.() -> Unit = {
    Text(recordingCopy("搜索并添加", "Search and add"))
}

private val removeSourceQuestion: @Composable () -> Unit = { Text(recordingCopy("移除此资料？", "Remove this source?")) }

private val removeText: @Composable RowScope.() -> Unit = {
    Text(recordingCopy("移除", "Remove"))
}

/**
 * The copy promises that past answers and original recordings survive removal. The removal flow
 * has to keep both for this text to stay true.
 */
private val futureQuestionsText: @Composable () -> Unit = {
    Text(
        recordingCopy(
            "以后的提问不再使用它，历史回答和录音原件仍然保留。",
            "Future questions won't use it. Previous answers and original recordings are kept.",
        )
    )
}

/**
 * This shows the same text as cancelButtonText but is a separate value, so editing one leaves the
 * other dialogs' cancel buttons unchanged.
 */
private val cancelRemoveText: @Composable RowScope.() -> Unit = {
    Text(recordingCopy("取消", "Cancel"))
}

private val closeDialogIcon: @Composable () -> Unit = {
    AppIcon(Icons.Filled.Close, recordingCopy("关闭", "Close"))
}

/**
 * This warns that a retry spends AI tokens and reuses the original source snapshot. Keep it in
 * step with how retries actually behave.
 */
private val retryNoticeText: @Composable () -> Unit = {
    Text(
        recordingCopy(
            "此前任务已失败或缓存过期，重新调用会使用 AI token。资料仍采用原问题的快照。",
            "The previous task failed or expired. A fresh request uses AI tokens and the original source snapshot.",
        )
    )
}

private val cancelRetryText: @Composable RowScope.() -> Unit = {
    Text(recordingCopy("取消", "Cancel"))
}

private val retryText: @Composable RowScope.() -> Unit = {
    Text(recordingCopy("确认重试", "Retry"))
}

private val askAgainText: @Composable () -> Unit = { Text(recordingCopy("重新提问？", "Ask again?")) }

private val completeFirstText: @Composable LazyItemScope.() -> Unit = {
    Text(recordingCopy("先在录音页完成转写与总结", "Complete transcription and notes first"))
}

private val cancelOutlinedText: @Composable RowScope.() -> Unit = {
    Text(recordingCopy("取消", "Cancel"))
}

private val searchIcon: @Composable () -> Unit = {
    DesignIcon("search", tint = muted)
}

private val searchNotebooksText: @Composable () -> Unit = {
    Text(recordingCopy("搜索笔记本", "Search notebooks"))
}

private val noMatchingNotebooksText: @Composable LazyItemScope.() -> Unit = {
    Text(recordingCopy("还没有匹配的笔记本，可以在下方新建", "No matching notebooks. Create one below."), color = muted)
}

private val cancelNotebookText: @Composable RowScope.() -> Unit = {
    Text(recordingCopy("取消", "Cancel"))
}

private val newNotebookButtonContent: @Composable RowScope.() -> Unit = {
    DesignIcon("plus")
    Spacer(Modifier.width(6.dp))
    Text(recordingCopy("新建笔记本", "New notebook"))
}
