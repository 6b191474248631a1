package app.valmeto.mobile

import android.content.ClipboardManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Opens the preview of what an import would change. */
internal fun ValmetoViewModel.openPreview(preview: ImportPreview, onNavigate: (String) -> Unit) {
    importPreview = preview
    onNavigate("preview")
}

/** A page of import cards below its heading, clear of the dock. */
@Composable
private fun ImportPage(onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize()) {
        ScreenHeading("导入课表", onBack = onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = LocalDockInset.current + 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/** A picker of one document; the chosen file's text goes to [onText], a failure to the message line. */
@Composable
private fun rememberTextPicker(vm: ValmetoViewModel, onText: (String) -> Unit): () -> Unit {
    val context = LocalContext.current
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) runCatching { readImportText(context, uri) }.onSuccess(onText).onFailure { vm.setMessage("导入失败：" + it.message) }
    }
    return { picker.launch(arrayOf("*/*")) }
}

/** The `import_hub` route: a CSV/TSV file or a backup, pasted text, or an ICS calendar. */
@Composable
fun ImportHub(vm: ValmetoViewModel, onNavigate: (String) -> Unit) {
    val pick = rememberTextPicker(vm) { text ->
        if (text.trimStart().startsWith("{")) {
            runCatching { DataJson.decode(text) }
                .onSuccess { vm.openPreview(ImportPreview(it.courses, emptyList(), backup = it, deadlines = it.deadlines), onNavigate) }
                .onFailure { vm.setMessage("备份无法读取：" + it.message) }
        } else {
            val result = parseCourseTable(text, vm.data.courses)
            vm.openPreview(ImportPreview(result.courses, result.errors), onNavigate)
        }
    }
    ImportPage(onBack = { onNavigate("recognize") }) {
        WhiteCard {
            Text("从文件或 Excel 开始", style = MaterialTheme.typography.titleMedium)
            Text("无需联网。支持 UTF-8 / UTF-16 的 CSV、TSV，以及课间 JSON 完整备份。", color = muted)
            GlassButton(pick) { Text("选择文件") }
        }
        WhiteCard {
            Text("也可以粘贴表格", style = MaterialTheme.typography.titleMedium)
            Text("导入前会展示预览，不会直接写入。CSV / TSV 追加课程；JSON 恢复会替换全部数据。单次调整请通过 JSON 备份。", color = muted)
            GlassOutlinedButton({ onNavigate("import") }, content = ComposableSingletons.pasteImportButtonLabel)
        }
        WhiteCard {
            Text("ICS 日历", style = MaterialTheme.typography.titleMedium)
            Text("每周重复的日程导入为课程，单次日程导入为当天的课程。", color = muted)
            GlassOutlinedButton({ onNavigate("ics_import") }, content = ComposableSingletons.importButtonLabel)
        }
        WhiteCard(content = ComposableSingletons.officeFilesCardContent)
    }
}

/** The `import` route: CSV/TSV text typed, pasted or filled with the sample, parsed into a preview. */
@Composable
fun CourseTextImport(vm: ValmetoViewModel, onNavigate: (String) -> Unit) {
    val context = LocalContext.current
    var text by rememberSaveable { mutableStateOf("") }
    ImportPage(onBack = { onNavigate("import_hub") }) {
        WhiteCard {
            Text("列顺序：课程、星期、开始、结束、课堂地址、教室、颜色（0–11）、周次、教师、提醒。前四列必填；也支持严格 KJ1 行。", color = muted)
            OutlinedTextField(
                text, { text = it }, Modifier.fillMaxWidth(),
                label = ComposableSingletons.csvTsvTextLabel,
                placeholder = ComposableSingletons.sampleLinePlaceholder,
                trailingIcon = if (text.isEmpty()) null else { { IconButton({ text = "" }, content = ComposableSingletons.clearTextIcon) } },
                minLines = 5,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GlassOutlinedButton({ text = "高等数学\t1\t08:10\t09:40\t东校区博学楼\tA201" }, content = ComposableSingletons.fillSampleButtonLabel)
                GlassOutlinedButton({
                    val clip = context.getSystemService(ClipboardManager::class.java)?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)
                    if (clip.isNullOrBlank()) vm.setMessage("剪贴板没有表格文本") else text = clip.toString()
                }, content = ComposableSingletons.readClipboardButtonLabel)
            }
            GlassButton({
                val result = parseCourseTable(text, vm.data.courses)
                vm.openPreview(ImportPreview(result.courses, result.errors), onNavigate)
            }, enabled = text.isNotBlank()) { Text("识别并预览") }
        }
        WhiteCard(content = ComposableSingletons.officeFilesCardContent)
    }
}

/** The `ics_import` route: an .ics file read into courses for the preview. */
@Composable
fun CalendarImport(vm: ValmetoViewModel, onNavigate: (String) -> Unit) {
    val pick = rememberTextPicker(vm) { text ->
        runCatching { parseCalendar(text, vm.data) }
            .onSuccess { vm.openPreview(ImportPreview(it.courses, it.errors), onNavigate) }
            .onFailure { vm.setMessage("导入失败：" + it.message) }
    }
    ImportPage(onBack = { onNavigate("import_hub") }) {
        WhiteCard {
            Text("ICS 日历", style = MaterialTheme.typography.titleMedium)
            Text("每周重复的日程导入为课程，单次日程导入为当天的课程。", color = muted)
            GlassButton(pick, content = ComposableSingletons.importButtonLabel)
        }
    }
}
