/*
 * Holds fixed composable lambdas that render settings-screen text, each a Text whose string comes
 * from settingsCopy given a Chinese and an English wording. The receiver type on each lambda
 * decides which slot it fits: RowScope for button content, no receiver for label slots,
 * AnimatedVisibilityScope for content inside AnimatedVisibility. As vals on an object, each lambda
 * is created once and the same instance is passed on every recomposition.
 */
package app.valmeto.mobile

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object ComposableSingletonsSettingsScreen {
    internal val exportDataButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = settingsCopy("导出原始数据", "Export original data"),
        )
    }

    internal val updateOnWebsiteButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = settingsCopy("前往官网更新", "Update on website"),
        )
    }

    /**
     * Has no receiver, so it fits a plain composable label slot, unlike the RowScope button
     * labels.
     */
    internal val visibleStartLabel: @Composable () -> Unit = {
        Text(text = settingsCopy("开始时间（如 08:00）", "Start (08:00)"))
    }

    internal val visibleEndLabel: @Composable () -> Unit = {
        Text(text = settingsCopy("结束时间（如 20:00）", "End (20:00)"))
    }

    internal val termNameLabel: @Composable () -> Unit = {
        Text(text = settingsCopy("学期名称", "Term name"))
    }

    /**
     * The color is read from MaterialTheme at composition time, so it follows whichever color
     * scheme encloses the caller. The 13.sp size still scales with the user's font setting.
     */
    internal val termErrorText: @Composable AnimatedVisibilityScope.() -> Unit = {
        Text(
            text = settingsCopy("请填写学期名称，并选择起始周次。", "Enter a term name and a valid Monday date."),
            color = MaterialTheme.colorScheme.error,
            fontSize = 13.sp,
        )
    }

    internal val saveTermButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = settingsCopy("保存学期", "Save term"))
    }

    internal val allowExactRemindersButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = settingsCopy("允许准时提醒", "Allow exact reminders"),
        )
    }

    internal val openNotificationSettingsButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = settingsCopy("打开系统通知设置", "Open notification settings"))
    }

    internal val enableBannersButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = settingsCopy("启用弹窗提醒", "Enable banners"))
    }

    internal val bannerSettingsButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = settingsCopy("横幅渠道设置", "Banner settings"))
    }

    internal val sendTestNotificationButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = settingsCopy("发送测试通知", "Send test notification"),
        )
    }

    internal val doneButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = settingsCopy("完成", "Done"))
    }

    internal val openAdminButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = settingsCopy("打开管理后台", "Open admin"))
    }

    /**
     * Only the label is defined here; the copy action belongs to whichever button uses it.
     */
    internal val copyCodeButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = settingsCopy("复制", "Copy"))
    }
}
