/*
 * Defines reusable Compose content lambdas for the recording-folder screens: button labels, action
 * labels, dialog titles and messages. Each value is an object property, so its lambda is created
 * once when the object initialises, and the same instance is handed out on every recomposition.
 * Every text goes through recordingCopy, which is given a Chinese wording and an English wording
 * side by side. The receiver type of each lambda decides which slot it fits: RowScope for row
 * content, ColumnScope for column content, and no receiver for plain slots.
 */
package app.valmeto.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsRecordingFolders {
    /**
     * Icon, a 6dp gap, then 12sp text, placed left to right by the enclosing row.
     */
    internal val newFolderButtonLabel: @Composable RowScope.() -> Unit = {
        DesignIcon(
            name = "folder-plus",
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = recordingCopy("新建文件夹", "New folder"),
            fontSize = 12.sp,
        )
    }

    /**
     * The Column inside a row slot stacks the icon above a 10sp caption, with both centred
     * horizontally.
     */
    internal val toNotesActionLabel: @Composable RowScope.() -> Unit = {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            DesignIcon(
                name = "book-open",
            )
            Text(
                text = recordingCopy("加入笔记", "To notes"),
                fontSize = 10.sp,
            )
        }
    }

    /**
     * Uses the same stacked layout as the to-notes label, but this is the only DesignIcon call
     * here that sets a tint, forcing the icon white.
     */
    internal val deleteActionLabel: @Composable RowScope.() -> Unit = {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            DesignIcon(
                name = "trash-2",
                tint = Color.White,
            )
            Text(
                text = recordingCopy("删除", "Delete"),
                fontSize = 10.sp,
            )
        }
    }

    /**
     * Shows an icon only; the content description is the text accessibility services read, and the
     * size is fixed at 19dp.
     */
    internal val renameFolderIcon: @Composable () -> Unit = {
        AppIcon(
            imageVector = Icons.Filled.Edit,
            contentDescription = recordingCopy("重命名文件夹", "Rename folder"),
            modifier = Modifier.size(19.dp),
        )
    }

    /**
     * The only ColumnScope lambda here, so it can be placed only where column content is expected.
     */
    internal val noRecordingsMessage: @Composable ColumnScope.() -> Unit = {
        Text(
            text = recordingCopy("还没有录音，开始录制或导入音频", "Start recording or import an audio file"),
        )
    }

    internal val folderNameLabel: @Composable () -> Unit = {
        Text(
            text = recordingCopy("名称", "Name"),
        )
    }

    internal val folderNameSaveLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = recordingCopy("保存", "Save"),
        )
    }

    /**
     * Same wording as the delete-dialog cancel label, but kept as its own value.
     */
    internal val folderNameCancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = recordingCopy("取消", "Cancel"),
        )
    }

    /**
     * Only text; it states what deleting a folder does to recordings but performs no action
     * itself.
     */
    internal val deleteFolderMessage: @Composable () -> Unit = {
        Text(
            text = recordingCopy("录音、原始音频和总结不会删除，全部移回“未分类”。", "Audio and notes are kept and moved to Unfiled."),
        )
    }

    internal val deleteFolderConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = recordingCopy("删除文件夹并保留录音", "Delete folder and keep recordings"),
        )
    }

    internal val deleteFolderCancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = recordingCopy("取消", "Cancel"),
        )
    }

    internal val deleteFolderTitle: @Composable () -> Unit = {
        Text(
            text = recordingCopy("删除这个文件夹？", "Delete this folder?"),
        )
    }

    internal val moveToFolderTitle: @Composable () -> Unit = {
        Text(
            text = recordingCopy("移动到文件夹", "Move to folder"),
        )
    }

    /**
     * Label for choosing no folder in the move dialog.
     */
    internal val unfiledOptionLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = recordingCopy("未分类", "Unfiled"),
        )
    }

    internal val moveDoneLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = recordingCopy("完成", "Done"),
        )
    }

    internal val saveFailedTitle: @Composable () -> Unit = {
        Text(
            text = recordingCopy("尚未保存", "Not saved"),
        )
    }

    internal val saveFailedOkLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = recordingCopy("知道了", "OK"),
        )
    }
}
