/*
 * Drives one account through the whole account screen against ServiceStandIn: a refused captcha,
 * sign-up, sign-out, a wrong password, sign-in and deletion. openAccountFromTheGuide gets there as
 * a new user does, by clicking through the guide. Screen.await turns the main looper until the
 * service's replies, which arrive on another thread, reach the screen. Both helpers are shared
 * with the other UI tests.
 */
package app.valmeto.mobile

import app.valmeto.stubs.ServiceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** Starts the service's stand-in, points the client at it, and opens `account` as a new user does: the guide's cloud question. */
internal fun openAccountFromTheGuide(): Pair<ActivityController<MainActivity>, Screen> {
    // The port that start returns goes straight into the URL that the client reads.
    System.setProperty("serviceUrl", "http://127.0.0.1:${ServiceStandIn.start(0)}/api/v1")
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val screen = Screen(controller.get()).apply { settle() }
    screen.click("下一步")
    screen.click("开始使用")
    screen.click("登录或创建账号")
    return controller to screen
}

/** The service replies on another thread: runs the main looper until condition holds. */
internal fun Screen.await(condition: Screen.() -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        // On timeout the message lists the texts on screen, showing what the test was waiting on.
        check(System.currentTimeMillis() < end) { "timed out on: ${texts()}" }
        Thread.sleep(20)
        // Runs the main looper's messages due within the next 50 ms.
        settle(50)
    }
}

@RunWith(RobolectricTestRunner::class)
class CloudAccountTest {
    @Test
    fun signUpRefusesAWrongCaptchaSignInAWrongPasswordAndADeletedAccountIsGone() {
        val (_, screen) = openAccountFromTheGuide()
        screen.click("创建账号")
        screen.await { ServiceStandIn.lastCaptcha() != null }
        val refused = ServiceStandIn.lastCaptcha()
        screen.type("邮箱", "ann@example.com")
        screen.type("密码", "secret123")
        screen.type("再次输入密码", "secret123")
        // Any answer other than the real one will do: 00000, unless that happens to be the
        // captcha, then 11111.
        screen.type("输入图中的 5 个字符", "00000".takeIf { it != refused } ?: "11111")
        screen.click("创建账号并同步")
        // A refused captcha is replaced; waiting for the new one makes the next line type the
        // current answer.
        screen.await { "验证码错误，请换一张重试" in texts() && ServiceStandIn.lastCaptcha() != refused }
        screen.type("输入图中的 5 个字符", ServiceStandIn.lastCaptcha())
        screen.click("创建账号并同步")
        screen.await { "ann@example.com" in texts() && "普通用户" in texts() }

        screen.click("退出账号")
        screen.await { "登录并同步" in texts() }
        screen.type("邮箱", "ann@example.com")
        // One character off, so the password is wrong but the email exists.
        screen.type("密码", "secret124")
        screen.click("登录并同步")
        screen.await { "邮箱或密码错误" in texts() }
        screen.type("密码", "secret123")
        screen.click("登录并同步")
        screen.await { "ann@example.com" in texts() }

        screen.click("注销账号并删除云端课表")
        // Deleting the account takes the current password.
        screen.type("当前密码", "secret123")
        screen.click("永久删除")
        screen.await { "登录并同步" in texts() }
        assertNull(ServiceStandIn.account("ann@example.com"))
        // After deletion neither the service nor this device holds the account.
        assertEquals(null, currentBackgroundOwner(org.robolectric.RuntimeEnvironment.getApplication()))
    }
}
