/*
 * Holds reusable Compose slot content (button labels, icons, placeholders, dialog texts, list
 * items and one status row) as lambdas stored in the vals of a single object, so each block is
 * created once when the object is first used and is then handed to buttons, fields, dialogs and
 * lazy lists elsewhere. The receiver type of each lambda (RowScope, ColumnScope, LazyItemScope,
 * AnimatedContentScope or none) decides which slot it can fill. The members from the recording
 * state indicator through the course-link buttons pass a Chinese and an English string to
 * recordingCopy. The members before and after that group hard-code Chinese text. Nothing is shared
 * between the lambdas; theme and colour values are read each time a lambda composes.
 */
package app.valmeto.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Because these are vals on an object, a caller that passes the same lambda gets the same instance
 * every time instead of a fresh lambda built at its call site.
 */
internal object ComposableSingletons {
    val importButtonLabel: @Composable RowScope.() -> Unit = {
        Text("导入")
    }

    val undoButtonLabel: @Composable RowScope.() -> Unit = {
        Text("↶ 撤销")
    }

    val redoButtonLabel: @Composable RowScope.() -> Unit = {
        Text("↷ 重做")
    }

    /**
     * The icon is given no content description because the text placed 4 dp after it already names
     * the action.
     */
    val deleteSelectedButtonContent: @Composable RowScope.() -> Unit = {
        AppIcon(imageVector = Icons.Outlined.DeleteOutline, contentDescription = null, modifier = Modifier.size(17.dp))
        Spacer(Modifier.width(4.dp))
        Text("删除所选")
    }

    val copyButtonLabel: @Composable RowScope.() -> Unit = {
        Text("复制")
    }

    val pasteImportButtonLabel: @Composable RowScope.() -> Unit = {
        Text("粘贴导入")
    }

    // Header row of the course table: column title and column width in dp.
    val courseTableHeader: @Composable LazyItemScope.() -> Unit = {
        Row(
            Modifier.background(Mint).padding(vertical = 8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The seven cells are 52 + 160 + 76 + 106 + 106 + 260 + 128 = 888 dp wide in total.
            // Each width includes the 8 dp horizontal padding on both sides, so the "选择" cell
            // leaves 52 − 16 = 36 dp for its text.
            listOf("选择" to 52, "课程" to 160, "星期" to 76, "开始" to 106, "结束" to 106, "课堂地址" to 260, "教室" to 128).forEach { (label, width) ->
                Text(
                    label,
                    color = Brand,
                    modifier = Modifier.width(width.dp).padding(horizontal = 8.dp),
                )
            }
        }
    }

    /**
     * Unlike the icons placed beside a text label, this one has a content description, because no
     * text goes with it.
     */
    val clearTextIcon: @Composable () -> Unit = {
        AppIcon(imageVector = Icons.Outlined.Clear, contentDescription = "清空文字", modifier = Modifier.size(18.dp))
    }

    val addRowButtonLabel: @Composable RowScope.() -> Unit = {
        Text("＋ 添加一行")
    }

    val durationMinutesLabel: @Composable () -> Unit = {
        Text("时长 · 分钟")
    }

    val classroomAddressLabel: @Composable () -> Unit = {
        Text("课堂地址")
    }

    val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val applyToSelectedButtonLabel: @Composable RowScope.() -> Unit = {
        Text("应用到所选")
    }

    /**
     * The placeholder is one tab-separated row whose six fields follow the header order after the
     * selection column: course, weekday (1), start 08:10, end 09:40, address, room.
     */
    val sampleLinePlaceholder: @Composable () -> Unit = {
        Text("高等数学\t1\t08:10\t09:40\t东校区博学楼\tA201")
    }

    val csvTsvTextLabel: @Composable () -> Unit = {
        Text("CSV / TSV 文本")
    }

    val fillSampleButtonLabel: @Composable RowScope.() -> Unit = {
        Text("填入示例")
    }

    val readClipboardButtonLabel: @Composable RowScope.() -> Unit = {
        Text("读取剪贴板")
    }

    /**
     * The body text tells the user that images, PDFs and Office files belong to the bottom "识别"
     * section, while text and backup imports stay on this screen.
     */
    val officeFilesCardContent: @Composable ColumnScope.() -> Unit = {
        Text("图片与 Office 文件", style = MaterialTheme.typography.titleMedium)
        Text(
            "请使用底部“识别”专区。云端 AI 接入后会统一处理图片、PDF 与常见 Office 文件；当前文本和课间备份仍可在这里导入。",
            color = Muted,
        )
    }

    // Shared composable lambdas used by the recording screens.
    internal val recordStateIndicator: @Composable AnimatedContentScope.(String) -> Unit = { state ->
        val isRecording: Boolean = state == "recording"
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // A 6 dp red dot in the error colour is drawn only for the exact state "recording".
            if (isRecording) {
                Box(Modifier.size(6.dp).background(MaterialTheme.colorScheme.error, CircleShape))
            }
            // The pause icon appears only for "paused", so the ready state shows text with no
            // leading mark.
            if (state == "paused") {
                DesignIcon("pause", modifier = Modifier.size(14.dp), tint = iconColor)
            }
            // Any state other than the two literals, including an empty or unknown string, falls
            // through to the ready texts.
            val (label: String, copy: String) = if (state == "recording")
                Pair("正在录音", "RECORDING")
            else
                if (state == "paused")
                    Pair("录音已暂停", "RECORDING PAUSED")
                else
                    Pair("准备就绪", "READY TO RECORD")
            // The "record_state" test tag lets UI tests find this text. It is drawn in the error
            // colour only while recording, and in muted otherwise.
            Text(text = recordingCopy(label, copy), modifier = Modifier.testTag("record_state"), color = if (isRecording) MaterialTheme.colorScheme.error else muted, fontSize = 12.sp, lineHeight = 17.sp)
        }
    }

    /**
     * This label and the notification-settings label use 12 sp, smaller than the default size used
     * by the close label.
     */
    internal val backgroundSettingsButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = recordingCopy("后台与通知设置", "Background settings"), fontSize = 12.sp)
    }

    internal val closeButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = recordingCopy("关闭", "Close"))
    }

    internal val openNotificationSettingsButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = recordingCopy("打开通知设置", "Open notification settings"), fontSize = 12.sp)
    }

    /**
     * Has no receiver, so it can fill any slot that takes a plain composable, such as a card body.
     * It stacks an icon, a title and a hint with 8 dp between them.
     */
    internal val emptyRecordingsCardContent: @Composable () -> Unit = {
        Column(modifier = Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            AppIcon(Icons.Filled.LibraryMusic, null, tint = iconColor)
            Text(text = recordingCopy("留一个位置，给你的想法", "A place for your ideas"), fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(text = recordingCopy("课堂与会议录音都会出现在这里。点开文件，即可转写、查看总结或关联课程。", "Your classes and meetings live here. Open a file to transcribe, read its notes, or link an event."), color = muted, fontSize = 13.sp, lineHeight = 20.sp)
        }
    }

    /**
     * Stacks the icon above a 10 sp caption inside a RowScope slot, which gives a compact vertical
     * action button.
     */
    internal val toNotesButtonContent: @Composable RowScope.() -> Unit = {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            DesignIcon("book-open")
            Text(text = recordingCopy("加入笔记", "To notes"), fontSize = 10.sp)
        }
    }

    internal val deleteRecordingButtonContent: @Composable RowScope.() -> Unit = {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // Both the 24 dp icon and the caption are tinted white, unlike the sibling "To notes"
            // button, which uses default colours.
            AppIcon(Icons.Filled.Delete, null, Modifier.size(24.dp), Color.White)
            Text(text = recordingCopy("删除", "Delete"), color = Color.White, fontSize = 10.sp)
        }
    }

    internal val deleteRecordingTitle: @Composable () -> Unit = {
        Text(text = recordingCopy("删除这份录音？", "Delete this recording?"))
    }

    internal val deleteRecordingMessage: @Composable () -> Unit = {
        Text(text = recordingCopy("将删除本机的录音、笔记、思维导图和关联记录，无法撤销。已导出到其他文件夹的音频不受影响。", "This removes the local recording, notes, mind map and event link. It cannot be undone. Audio exported to other folders is kept."))
    }

    /**
     * The confirm label uses the error colour to mark the deletion as destructive. The cancel
     * label beside it keeps the default colour.
     */
    internal val confirmDeleteRecordingButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = recordingCopy("删除", "Delete"), color = MaterialTheme.colorScheme.error)
    }

    internal val cancelDeleteRecordingButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = recordingCopy("取消", "Cancel"))
    }

    /**
     * The content description is passed by position, followed by a 20 dp size and iconColor as the
     * tint.
     */
    internal val moveToFolderIcon: @Composable () -> Unit = {
        AppIcon(Icons.Filled.FolderOpen, recordingCopy("移动到文件夹", "Move to folder"), Modifier.size(20.dp), iconColor)
    }

    internal val cancelIcon: @Composable () -> Unit = {
        AppIcon(Icons.Filled.Close, recordingCopy("取消", "Cancel"))
    }

    /**
     * The previous-week and next-week chevrons carry only a description, so their size and tint
     * come from AppIcon's defaults.
     */
    internal val previousWeekIcon: @Composable () -> Unit = {
        AppIcon(Icons.Filled.ChevronLeft, recordingCopy("上一周", "Previous week"))
    }

    internal val nextWeekIcon: @Composable () -> Unit = {
        AppIcon(Icons.Filled.ChevronRight, recordingCopy("下一周", "Next week"))
    }

    internal val allCoursesChipLabel: @Composable () -> Unit = {
        Text(text = recordingCopy("全部课程", "All courses"))
    }

    internal val weeklyGridChipLabel: @Composable () -> Unit = {
        Text(text = recordingCopy("按周课表", "Weekly grid"))
    }

    /**
     * Has a LazyItemScope receiver so it can be emitted as the single item of the course-link list
     * when that list is empty.
     */
    internal val noCoursesToLinkItem: @Composable LazyItemScope.() -> Unit = {
        Text(text = recordingCopy("当前没有可关联的课程，请先在主页添加课程。", "Add a course on Home before linking."), color = muted)
    }

    internal val keepUnlinkedButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = recordingCopy("不关联课程", "Keep unlinked"))
    }

    internal val cancelLinkButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = recordingCopy("取消", "Cancel"))
    }

    /**
     * From here to the end, the labels are fixed Chinese strings that do not go through
     * recordingCopy.
     */
    internal val addLabel: @Composable RowScope.() -> Unit = {
        Text("添加")
    }

    /**
     * The lone "+" uses headlineLarge so it reads as a large add symbol rather than as body text.
     */
    internal val plusLabel: @Composable RowScope.() -> Unit = {
        Text("+", style = MaterialTheme.typography.headlineLarge)
    }

    internal val addFromAiLabel: @Composable RowScope.() -> Unit = {
        Text("从 AI 助手添加")
    }

    internal val addFromRecordingLabel: @Composable RowScope.() -> Unit = {
        Text("从录音总结添加")
    }

    /**
     * The error colour marks deletion as destructive, the same way the confirm-delete label does.
     */
    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text("删除", color = MaterialTheme.colorScheme.error)
    }

    internal val todoLabel: @Composable () -> Unit = {
        Text("待办")
    }

    internal val dueDateLabel: @Composable () -> Unit = {
        Text("截止日")
    }

    internal val titleLabel: @Composable () -> Unit = {
        Text("标题")
    }

    internal val detailsLabel: @Composable () -> Unit = {
        Text("详情（选填）")
    }

    /**
     * The date format appears only as hint text here. This lambda does not check or parse what the
     * user types.
     */
    internal val dueDatePlaceholder: @Composable () -> Unit = {
        Text("截止日期 YYYY-MM-DD（选填）")
    }

    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text("保存")
    }

    /**
     * This is the same "取消" text as cancelButtonLabel, but kept as a separate member, so changing
     * one does not change the other.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
}
