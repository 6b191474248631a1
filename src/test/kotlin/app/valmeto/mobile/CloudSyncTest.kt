/*
 * Syncs the schedule while a second device on the same account writes straight to ServiceStandIn
 * over HTTP. The app signs in, and a local change reaches the cloud. Twice the other device then
 * uploads first, so the app's next upload meets a conflict. The conflict is resolved once in
 * favour of the cloud copy and once in favour of the local one.
 */
package app.valmeto.mobile

import app.valmeto.stubs.ServiceStandIn
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    /** A second device, talking to the stand-in over plain HTTP. */
    private fun device2(method: String, path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val connection = URL(ServiceStandIn.url() + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) connection.apply { doOutput = true }.outputStream.use { it.write(body.toString().toByteArray()) }
        // Error replies are read from errorStream, so a refusal still parses as JSON instead of
        // throwing.
        return JSONObject((if (connection.responseCode < 300) connection.inputStream else connection.errorStream).readBytes().decodeToString())
    }

    @Test
    fun aChangeUploadsAndANewerUploadElsewhereIsAConflictResolvedEitherWay() {
        val (controller, screen) = openAccountFromTheGuide()
        val model = controller.get().model
        val captchaId = device2("GET", "/auth/captcha").getString("captchaId")
        // The second device registers the account, so the app only has to sign in.
        val token = device2("POST", "/auth/register", JSONObject().put("email", "bob@example.com").put("password", "secret123")
            .put("captchaId", captchaId).put("captcha", ServiceStandIn.lastCaptcha())).getString("token")
        fun cloud() = device2("GET", "/schedule", token = token)
        fun cloudCourses() = DataJson.decode(cloud().getString("data"), false).courses.map { it.name }
        // It sends the cloud's current revision, so this upload is accepted and the app's
        // last-seen revision becomes stale.
        fun uploadElsewhere(name: String) = device2("PUT", "/schedule", JSONObject().put("revision", cloud().getLong("revision"))
            .put("data", DataJson.encode(AppData(courses = listOf(Course(name = name))), false)), token)
        // A change here, then the return to the app.
        fun change(name: String) {
            model.save(model.savedData.copy(courses = listOf(Course(name = name))))
            // The change goes up on the return to the app, which the pause and resume stand for.
            controller.pause().resume()
        }

        screen.type("邮箱", "bob@example.com")
        screen.type("密码", "secret123")
        screen.click("登录并同步")
        // The first sync after sign-in leaves the session at revision 1.
        screen.await { model.cloudSession?.revision == 1L }
        change("高数")
        screen.await { cloudCourses() == listOf("高数") }

        uploadElsewhere("英语")
        change("物理")
        // The app's upload was based on an older revision, so it shows the conflict choice.
        screen.await { "本地存档" in texts() }
        screen.click("云端课表")
        screen.click("确认覆盖")
        // Taking the cloud copy replaces 物理 with 英语.
        screen.await { model.savedData.courses.map { it.name } == listOf("英语") }

        uploadElsewhere("化学")
        change("生物")
        screen.await { "本地存档" in texts() }
        screen.click("本地存档")
        screen.click("确认覆盖")
        screen.await { "已用本机课表更新云端" in texts() }
        // Keeping the local copy overwrites the cloud copy, so both hold only 生物.
        assertEquals(listOf("生物"), cloudCourses())
        assertEquals(listOf("生物"), model.savedData.courses.map { it.name })
    }
}
