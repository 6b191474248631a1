package app.valmeto.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Each lambda is created once and held here, so every call site passes the same instance on every
 * recomposition instead of building a new one.
 */
object ComposableSingletons {
  internal val addLabel: @Composable() (RowScope.() -> Unit) = @Composable {
      Text("添加")
  }

  internal val plusLabel: @Composable() (RowScope.() -> Unit) = @Composable {
      Text("+", style = MaterialTheme.typography.headlineLarge)
  }

  internal val addFromAiLabel: @Composable() (RowScope.() -> Unit) = @Composable {
      Text("从 AI 助手添加")
  }

  internal val addFromRecordingLabel: @Composable() (RowScope.() -> Unit) = @Composable {
      Text("从录音总结添加")
  }

  internal val deleteLabel: @Composable() (RowScope.() -> Unit) = @Composable {
      Text("删除", color = MaterialTheme.colorScheme.error)
  }

  internal val todoLabel: @Composable() (() -> Unit) = @Composable {
      Text("待办")
  }

  internal val dueDateLabel: @Composable() (() -> Unit) = @Composable {
      Text("截止日")
  }

  internal val titleLabel: @Composable() (() -> Unit) = @Composable {
      Text("标题")
  }

  internal val detailsLabel: @Composable() (() -> Unit) = @Composable {
      Text("详情（选填）")
  }

  internal val dueDatePlaceholder: @Composable() (() -> Unit) = @Composable {
      Text("截止日期 YYYY-MM-DD（选填）")
  }

  internal val saveLabel: @Composable() (RowScope.() -> Unit) = @Composable {
      Text("保存")
  }

  internal val cancelLabel: @Composable() (RowScope.() -> Unit) = @Composable {
      Text("取消")
  }
}
