package app.valmeto.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The `recognize` route (dock "识别"): the AI assistant, and the way to the other imports. */
@Composable
fun RecognizeScreen(vm: ValmetoViewModel, onNavigate: (String) -> Unit) {
    Column(Modifier.fillMaxSize()) {
        ScreenHeading("识别", onBack = { onNavigate("home") }) {
            TextButton({ onNavigate("import_hub") }) { Text("导入课表") }
        }
    }
}
