/*
 * Provides shared composable lambdas that each render one fixed Chinese label with Text, for
 * passing as composable content on account screens.
 */
package app.valmeto.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Each val is created once, when the object is first used, so callers reuse the same lambda
 * instance across recompositions.
 */
internal object ComposableSingletonsAccountScreen {
    val login: @Composable () -> Unit = { Text("登录") }

    val createAccount: @Composable () -> Unit = { Text("创建账号") }

    val email: @Composable () -> Unit = { Text("邮箱") }

    val password: @Composable () -> Unit = { Text("密码") }

    val confirmPassword: @Composable () -> Unit = { Text("再次输入密码") }

    val changeAvatarFromAlbum: @Composable RowScope.() -> Unit = { Text("从相册更换头像") }

    val logout: @Composable RowScope.() -> Unit = { Text("退出账号") }

    /**
     * The error color is read from MaterialTheme when the label is composed, so it follows the
     * current theme.
     */
    val deleteAccountAndCourses: @Composable RowScope.() -> Unit = { Text("注销账号并删除云端课表", color = MaterialTheme.colorScheme.error) }

    val confirmOverwrite: @Composable RowScope.() -> Unit = { Text("确认覆盖") }

    val cancel: @Composable RowScope.() -> Unit = { Text("取消") }

    val confirmOverwriteArchive: @Composable () -> Unit = { Text("确认覆盖存档？") }

    val changeCaptcha: @Composable RowScope.() -> Unit = { Text("换一张") }

    /**
     * The label names five characters, so it must change if the captcha length changes.
     */
    val captchaHint: @Composable () -> Unit = { Text("输入图中的 5 个字符") }

    val deleteCloudAccountQuestion: @Composable () -> Unit = { Text("注销云端账号？") }

    val currentPassword: @Composable () -> Unit = { Text("当前密码") }

    val cancelDelete: @Composable RowScope.() -> Unit = { Text("取消") }

    val permanentlyDelete: @Composable RowScope.() -> Unit = { Text("永久删除") }
}
