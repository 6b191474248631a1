/*
 * Holds fixed composable lambdas that show the Chinese label, placeholder and helper texts for a
 * course editor's fields, buttons and delete-confirmation dialog, so callers can pass the same
 * lambda instances to component slots.
 */
package app.valmeto.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Lambdas typed as RowScope extensions fit button content slots, which supply a RowScope receiver;
 * the plain () -> Unit ones fit text-field label and dialog title slots.
 */
internal val duplicateCourseButtonLabel: @Composable RowScope.() -> Unit = { Text("复制") }

internal val courseNameLabel: @Composable () -> Unit = { Text("课程名称") }

internal val courseAddressPlaceholder: @Composable () -> Unit = { Text("例如：东校区 · 博学楼 / 具体街道地址") }

internal val courseAddressLabel: @Composable () -> Unit = { Text("课堂地址") }

internal val courseAddressSupportingText: @Composable () -> Unit = { Text("可填写校区、楼栋或具体地址；会显示在课前提醒中") }

internal val courseRoomLabel: @Composable () -> Unit = { Text("教室 · 选填") }

internal val courseTeacherLabel: @Composable () -> Unit = { Text("老师 · 选填") }

internal val courseDurationLabel: @Composable () -> Unit = { Text("时长（分钟）") }

internal val courseWeeksLabel: @Composable () -> Unit = { Text("重复周次") }

/**
 * Tells the user the accepted week formats: a range such as 1-16 or a comma list such as 1,3,5,
 * within weeks 1 to 30.
 */
internal val courseWeeksSupportingText: @Composable () -> Unit = { Text("1-16 或 1,3,5；支持第 1–30 周") }

internal val firstSixteenWeeksButtonLabel: @Composable RowScope.() -> Unit = { Text("1–16 周") }

internal val oddWeeksButtonLabel: @Composable RowScope.() -> Unit = { Text("单周") }

internal val evenWeeksButtonLabel: @Composable RowScope.() -> Unit = { Text("双周") }

/**
 * Only this label takes the theme's error color, marking deletion as destructive.
 */
internal val deleteCourseButtonLabel: @Composable RowScope.() -> Unit = { Text("删除课程", color = MaterialTheme.colorScheme.error) }

/**
 * Title of the confirmation dialog whose cancel and delete button labels follow.
 */
internal val deleteCourseTitle: @Composable () -> Unit = { Text("删除这节课？") }

internal val cancelDeleteCourseButtonLabel: @Composable RowScope.() -> Unit = { Text("取消") }

internal val confirmDeleteCourseButtonLabel: @Composable RowScope.() -> Unit = { Text("删除") }
