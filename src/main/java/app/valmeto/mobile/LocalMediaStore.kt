package app.valmeto.mobile

import android.content.Context
import android.net.Uri
import java.io.File

/** Copies of picked images kept in the app's own files, so a setting never points at a file that may go away. */
object LocalMediaStore {
    fun saveAvatar(context: Context, userId: String, uri: Uri): File = copy(context, uri, "avatars", "$userId.img")

    fun saveWidgetBackground(context: Context, uri: Uri): Uri = Uri.fromFile(copy(context, uri, "media", "widget_background.img"))

    fun saveAppBackground(context: Context, uri: Uri): Uri = Uri.fromFile(copy(context, uri, "media", "app_background.img"))

    private fun copy(context: Context, uri: Uri, folder: String, name: String): File {
        val target = File(File(context.filesDir, folder).apply { mkdirs() }, name)
        val temp = File(target.path + ".tmp")
        val input = context.contentResolver.openInputStream(uri) ?: error("无法读取图片")
        input.use { source -> temp.outputStream().use { source.copyTo(it) } }
        if (temp.length() == 0L) { temp.delete(); error("图片为空") }
        if (!temp.renameTo(target)) { temp.delete(); error("无法保存图片") }
        return target
    }
}
