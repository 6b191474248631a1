package app.valmeto.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each val is built once when the object is first used, so every caller gets the same lambda
 * instance on every recomposition instead of a new one.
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

    val deleteSelectedButtonContent: @Composable RowScope.() -> Unit = {
        AppIcon(icon = Icons.Outlined.DeleteOutline, contentDescription = null, modifier = Modifier.size(17.dp))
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
            // Width 52+160+76+106+106+260+128 = 888 dp in total. Padding comes after width, so the
            // 8 dp per side sits inside each column. Rows meant to line up under these titles need
            // the same widths in this order.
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
     * This icon stands alone, so it carries its own content description.
     */
    val clearTextIcon: @Composable () -> Unit = {
        AppIcon(icon = Icons.Outlined.Clear, contentDescription = "清空文字", modifier = Modifier.size(18.dp))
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
     * There are six tab-separated fields in the same order as the table columns after the
     * selection column: course, weekday, start, end, address, room.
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

    val officeFilesCardContent: @Composable ColumnScope.() -> Unit = {
        Text("图片与 Office 文件", style = MaterialTheme.typography.titleMedium)
        Text(
            "请使用底部“识别”专区。云端 AI 接入后会统一处理图片、PDF 与常见 Office 文件；当前文本和课间备份仍可在这里导入。",
            color = Muted,
        )
    }
}
