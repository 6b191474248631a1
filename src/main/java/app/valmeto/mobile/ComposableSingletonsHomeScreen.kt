/*
 * Holds the home screen's composable label and hint lambdas as properties of one object, so each
 * lambda is created once and the same instance is passed to every caller. Each lambda renders a
 * single Text. Most take a RowScope receiver, which fits button content slots. Several choose
 * between an English and a fixed string by reading AppLanguage.english.
 */
package app.valmeto.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shared composable content lambdas used by the home screen. */
internal object ComposableSingletonsHomeScreen {
    /**
     * The label comes from the AnimatedContent target passed in by the caller. maxLines = 1 keeps
     * a long week label from wrapping while it animates.
     */
    internal val weekTitle: @Composable AnimatedContentScope.(String) -> Unit = { label ->
        Text(
            text = label,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }

    /**
     * This label and the copy label pass ink as an explicit colour; the other button labels pass
     * no colour.
     */
    internal val customizeCourseButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u81ea\u5b9a\u4e49", color = ink)
    }

    internal val copyCourseButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u590d\u5236", color = ink)
    }

    internal val addCourseManuallyButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u624b\u52a8\u6dfb\u52a0")
    }

    internal val importTimetableButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u5bfc\u5165\u8bfe\u8868")
    }

    internal val redoButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u21b7 \u91cd\u505a")
    }

    internal val undoButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u21b6 \u64a4\u9500")
    }

    /**
     * This lambda has no RowScope receiver, so it can fill slots that take a plain composable
     * lambda.
     */
    internal val todosButtonLabel: @Composable () -> Unit = {
        Text("\u5f85\u529e", fontSize = 12.sp)
    }

    internal val tableEditButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u8868\u683c\u7f16\u8f91", fontSize = 12.sp)
    }

    internal val courseOverviewButtonLabel: @Composable () -> Unit = {
        Text("\u8bfe\u7a0b\u603b\u89c8", fontSize = 12.sp)
    }

    /**
     * Padding of 12 dp horizontally and 8 dp vertically, and the onErrorContainer colour, are set
     * here so callers need not wrap the hint themselves.
     */
    internal val dragSelectHint: @Composable () -> Unit = {
        Text(
            text = "\u62d6\u52a8\u6846\u9009\uff0c\u6216\u70b9\u6309\u8bfe\u7a0b\u5207\u6362\u9009\u62e9 \u00b7 \u9760\u8fd1\u8fb9\u7f18\u81ea\u52a8\u6eda\u52a8",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
            fontSize = 10.sp,
        )
    }

    /**
     * AppLanguage.english is read each time the lambda composes, not when the object is created.
     */
    internal val resetViewButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            if (AppLanguage.english) "Reset view" else "\u91cd\u7f6e\u89c6\u56fe",
            fontSize = 11.sp,
        )
    }

    internal val saveRemarkButtonLabel: @Composable RowScope.() -> Unit = {
        Text(if (AppLanguage.english) "Save" else "\u4fdd\u5b58")
    }

    internal val cancelRemarkButtonLabel: @Composable RowScope.() -> Unit = {
        Text(if (AppLanguage.english) "Cancel" else "\u53d6\u6d88")
    }

    internal val editRemarkButtonLabel: @Composable RowScope.() -> Unit = {
        Text(if (AppLanguage.english) "Edit notes" else "\u7f16\u8f91\u5907\u6ce8")
    }

    internal val weeklyRemarkTitle: @Composable () -> Unit = {
        Text(if (AppLanguage.english) "This week's course notes" else "\u672c\u5468\u8bfe\u7a0b\u5907\u6ce8")
    }

    /**
     * The English or fixed string is chosen when the placeholder composes, as in the other remark
     * lambdas.
     */
    internal val weeklyRemarkPlaceholder: @Composable () -> Unit = {
        Text(
            if (AppLanguage.english) "Topics, key points or homework"
            else "\u8bb0\u5f55\u672c\u5468\u5185\u5bb9\u3001\u91cd\u70b9\u6216\u4f5c\u4e1a"
        )
    }

    internal val newButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u65B0\u5EFA")
    }
}
