/*
 * Stores UI labels, dialog titles, messages and one icon as composable lambdas held once in an
 * object, so screens pass the same lambda instance into a slot instead of building a new one on
 * every call. Lambdas with a RowScope receiver fit slots that lay out their content in a row, such
 * as button bodies; the plain ones fit title and text slots. A few check AppLanguage.english each
 * time they run, so their language follows that flag at composition time, while the rest always
 * show the Chinese text.
 */
package app.valmeto.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsMainActivity {
    val closeAppButtonLabel: @Composable RowScope.() -> Unit = { Text("关闭应用") }
    val durationInsufficientTitle: @Composable () -> Unit = { Text("时长余额不足") }
    val durationInsufficientMessage: @Composable () -> Unit = { Text("剩余转写总结时长不足以处理本次录音，未上传。原录音仍保存在本机。") }
    val okButtonLabel: @Composable RowScope.() -> Unit = { Text("知道了") }
    val classBreakHintTitle: @Composable () -> Unit = { Text("课间提示") }
    val okFilledButtonLabel: @Composable RowScope.() -> Unit = { Text("知道了") }
    /**
     * The flag is read inside the lambda, not when the object is created, so changing
     * AppLanguage.english takes effect on the next composition without rebuilding this object.
     */
    val moreDetailText: @Composable () -> Unit = { Text(if (AppLanguage.english) "A little more detail" else "请补充一点信息") }
    val editRequestLabel: @Composable RowScope.() -> Unit = { Text(if (AppLanguage.english) "Edit request" else "返回补充") }
    val okTextButtonLabel: @Composable RowScope.() -> Unit = { Text("知道了") }
    val openNotificationSettingsLabel: @Composable RowScope.() -> Unit = { Text("打开通知设置") }
    val keepLabel: @Composable RowScope.() -> Unit = { Text("仍然保留") }
    val scheduleConflictTitle: @Composable () -> Unit = { Text("发现时间冲突") }
    val returnEditLabel: @Composable RowScope.() -> Unit = { Text("返回修改") }
    val confirmClearLabel: @Composable RowScope.() -> Unit = { Text("确认清空") }
    val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }
    val clearTimetableQuestion: @Composable () -> Unit = { Text("清空课表？") }
    val clearTimetableMessage: @Composable () -> Unit = { Text("将删除所有课程及单次调整。建议先备份；清空会先进入草稿；点保存后才生效，可在编辑页撤销。") }
    val newDeadlineLabel: @Composable RowScope.() -> Unit = { Text("新建截止日") }
    val newCourseLabel: @Composable RowScope.() -> Unit = { Text("新建课程") }
    val addToScheduleLabel: @Composable () -> Unit = { Text("添加到课间") }
    val deadlineHintMessage: @Composable () -> Unit = { Text("课程会占用时间段；截止日只标记日期整列，不会画在凌晨。") }
    val loginOrSignUpLabel: @Composable RowScope.() -> Unit = { Text("登录或创建账号") }
    val accountHintMessage: @Composable () -> Unit = { Text("账号不是使用课间的前提。你可以继续只保存在本机；也可以使用邮箱登录，在换手机时恢复课表。") }
    val cloudKeepQuestion: @Composable () -> Unit = { Text("把课表安全留在云端？") }
    val notNowLabel: @Composable RowScope.() -> Unit = { Text("暂时不用") }
    val startUsingLabel: @Composable RowScope.() -> Unit = { Text("开始使用") }
    val releaseNotesTitle: @Composable () -> Unit = { Text("课间 2.5.6 更新内容") }
    /**
     * The column's height is capped at 420dp and it scrolls vertically, so a long list stays
     * within that height; rememberScrollState keeps the scroll position across recompositions.
     */
    val releaseNotesContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Each entry in CurrentReleaseNotes.items becomes its own bulleted line, with 10dp
            // between lines; an empty list leaves the column empty.
            CurrentReleaseNotes.items.forEach { text -> Text("• $text") }
        }
    }
    val laterLabel: @Composable RowScope.() -> Unit = { Text(if (AppLanguage.english) "Later" else "稍后") }
    val updateOnWebsiteLabel: @Composable RowScope.() -> Unit = { Text(if (AppLanguage.english) "Update on website" else "前往官网更新") }
    val discardChangesLabel: @Composable RowScope.() -> Unit = { Text("放弃改动") }
    val saveAndLeaveLabel: @Composable RowScope.() -> Unit = { Text("保存并离开") }
    val leaveEditModeQuestion: @Composable () -> Unit = { Text("离开编辑模式？") }
    val continueEditingLabel: @Composable RowScope.() -> Unit = { Text("继续编辑") }
    /**
     * The auto-mirrored arrow flips direction in right-to-left layouts, so it points backward in
     * both reading directions.
     */
    val backIcon: @Composable () -> Unit = { AppIcon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
}
