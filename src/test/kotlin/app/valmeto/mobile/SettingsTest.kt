package app.valmeto.mobile

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    // One start per test class: the view-model factory keeps the first test's Application.
    @Test
    fun settingsStoreTheTermAppearanceAndLanguageExportDataAndPostATestNotification() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (activity, screen) = startApp()
        val model = activity.model
        model.save(model.savedData.copy(settings = model.savedData.settings.copy(termStart = LocalDate.of(2025, 9, 1))))
        screen.click("设置")

        // An empty term name is refused with the message shown; a named term and a picked week are stored.
        screen.type("学期名称", " ")
        screen.click("保存学期")
        assertTrue(screen.texts().contains("请填写学期名称，并选择起始周次。"))
        assertEquals("我的学期", model.savedData.settings.termName)
        screen.type("学期名称", "秋季学期")
        screen.click("2025-09-01")
        screen.click("第 2 周")
        screen.click("保存学期")
        assertEquals("秋季学期", model.savedData.settings.termName)
        assertEquals(LocalDate.of(2025, 9, 8), model.savedData.settings.termStart)

        screen.click("深色")
        assertEquals("dark", model.savedData.settings.themeMode)

        // The export goes to the document the user creates, and reads back as the stored data.
        screen.click("导出原始数据")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val file = File(app.filesDir, "backup.json")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        screen.settle()
        assertEquals(model.savedData, DataJson.decode(file.readText()))

        screen.click("发送测试通知")
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(1, shadowOf(manager).allNotifications.size)
        assertTrue(screen.texts().contains("测试通知已提交系统"))
        screen.click("完成")

        // English at once: the dock and the settings read in English.
        screen.click("English")
        assertEquals("en", model.savedData.settings.language)
        assertEquals(2, screen.texts().count { it == "Settings" })
        assertTrue(screen.texts().contains("Term settings"))
        // A typed name keeps its characters, and the Pro plan reads its 1,120 minutes.
        assertEquals("Next · 项目管理", localized("下一节 · 项目管理"))
        assertTrue(localized("包含 Plus 全部权益，并将每月录音转写总结时长提升到 1120 分钟。").contains("1,120 minutes"))
    }
}
