package app.valmeto.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Held at top level so every use passes one shared lambda instance; the RowScope receiver fits
 * Material3 button content slots.
 */
private val okLabel: @Composable RowScope.() -> Unit = { Text("好") }

private val unsavedLabel: @Composable () -> Unit = { Text("未保存") }

private val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

private val continueEditingLabel: @Composable RowScope.() -> Unit = { Text("继续编辑") }

private val changeWeeksTitle: @Composable () -> Unit = { Text("修改哪些周次") }

private val plusLabel: @Composable RowScope.() -> Unit = { Text("+", style = MaterialTheme.typography.headlineLarge) }

/**
 * Typed to pass directly as lazy grid item content.
 */
private val emptyCoursesHint: @Composable LazyGridItemScope.() -> Unit = { Text("还没有课程，可以导入课表或手动添加。", color = muted) }
