/*
 * Shows saved recordings grouped into user-made folders, with an unfiled list below, and keeps the
 * grouping in a RecordingFolderStore. Folder state is loaded when the screen enters composition,
 * and every edit goes through a local save helper that writes to the store before replacing the
 * in-memory state. Drag-and-drop from LocalRecordingDrag, swipe actions on folder headers and
 * several dialogs all feed back into that helper. Each dialog opens from its own nullable or
 * boolean state field, and any load, save or drop failure lands in one error dialog.
 */
package app.valmeto.mobile

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

/**
 * onOpen receives the id of the tapped recording. While importing is true, the import button is
 * disabled and shows a progress label. onImport defaults to doing nothing.
 */
@Composable
fun RecordingFolderLibrary(
    model: ValmetoViewModel,
    onOpen: (String) -> Unit,
    onImport: () -> Unit = {},
    importing: Boolean = false
) {
    val context = LocalContext.current
    // Remembered, so the store is built once per entry into composition rather than on every
    // recomposition.
    val store = remember { RecordingFolderStore(context) }
    // A failed load, save or drop sets this, and any non-null value shows the error dialog at the
    // end.
    var error by remember { mutableStateOf<String?>(null) }
    // If loading fails, the screen starts from an empty folder state with the error shown rather
    // than crashing.
    var state by remember { mutableStateOf(runCatching { store.load() }.getOrElse { error = it.message; RecordingFolderState() }) }
    // editing holds the folder being renamed, and naming is true while a new folder is being
    // created; both open the same name dialog.
    var editing by remember { mutableStateOf<RecordingFolder?>(null) }
    var naming by remember { mutableStateOf(false) }
    // Shared text buffer for the name dialog. It is cleared for a new folder and seeded with the
    // current title for a rename.
    var folderName by remember { mutableStateOf("") }
    // Each non-null value here opens its matching dialog further down, and clearing it closes that
    // dialog.
    var deletingFolder by remember { mutableStateOf<RecordingFolder?>(null) }
    var movingNote by remember { mutableStateOf<LessonNote?>(null) }
    var addingNotes by remember { mutableStateOf<List<LessonNote>?>(null) }
    // May be null, so its uses in this function go through safe calls.
    val drag = LocalRecordingDrag.current
    // The store is written first and state is replaced only if that succeeds, so a failed write
    // leaves the previous state on screen and shows a message instead.
    fun save(newState: RecordingFolderState) = try { store.save(newState); state = newState } catch (e: Throwable) { error = e.message ?: "文件夹尚未保存，请检查存储空间" }
    // Maps each note id to its position in the saved manual order, and is recomputed only when
    // that order changes.
    val rank = remember(state.order) { state.order.withIndex().associate { it.value to it.index } }
    // Notes missing from the order rank as -1 and so come first; ties sort newest first. Example:
    // order [b, a] with notes a, b and an unordered c gives ranks c=-1, b=0, a=1, so the list
    // reads c, b, a.
    val notes = model.savedData.notes.sortedWith(compareBy<LessonNote> { rank[it.id] ?: -1 }.thenByDescending { it.createdAt })
    // Runs after each composition, so the drop handler always captures the current state and notes
    // list; a handler set only once would act on stale state.
    SideEffect {
        // The unfiled section is only composed when folders exist, so its drop zone is removed
        // here when there are none.
        if (state.folders.isEmpty()) drag?.zones?.remove(RecordingUnfiledSectionTarget)
        // The branches are checked in order and the first match wins. A drop that matches none of
        // them changes nothing.
        drag?.onDrop = { note, target ->
            runCatching {
                val insertAfter = target.insertAfter
                when {
                    // The unfiled target is checked first, so dropping there clears the folder
                    // assignment.
                    recordingIsUnfiled(target.key) -> save(state.move(note.id, null))
                    target.folder -> save(state.move(note.id, target.key))
                    // A target with insertAfter means a reorder, and the full displayed id order
                    // is passed so the new position is computed against what the user sees.
                    insertAfter != null -> save(state.insert(note.id, target.parent, target.key, insertAfter, notes.map { it.id }))
                    // Dropping a recording onto another recording groups the two, and dropping it
                    // onto itself does nothing.
                    notes.any { it.id == target.key } && note.id != target.key -> save(state.group(note.id, target.key))
                }
            }.onFailure { error = it.message ?: "无法移动录音" }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            GlassOutlinedButton(onImport, modifier = Modifier.weight(1f), enabled = !importing, shape = chatShape) {
                DesignIcon("upload")
                Spacer(Modifier.width(6.dp))
                Text(if (importing) recordingCopy("导入中…", "Importing…") else recordingCopy("导入录音", "Import audio"), fontSize = 12.sp)
            }
            // Clears any leftover name so the new-folder dialog starts empty.
            GlassOutlinedButton(onClick = { folderName = ""; naming = true }, modifier = Modifier.weight(1f).testTag("recording_add_folder"), shape = chatShape) { Icon(AppIcons.CreateNewFolder, null, modifier = Modifier.size(17.dp)); Spacer(Modifier.width(6.dp)); Text(AppText.newFolder.get(), maxLines = 1, fontSize = 12.sp) }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { Column(Modifier.weight(1f)) { Text(recordingCopy("我的录音", "My recordings"), style = MaterialTheme.typography.titleLarge); Text("${notes.size} · ${recordingCopy("原录音与总结一起整理", "Audio and notes stay together")}", color = muted, style = MaterialTheme.typography.bodySmall) } }
        Text(recordingCopy("左滑加入笔记或删除，长按拖动整理", "Swipe left for notes or delete; hold to organize"), color = muted, fontSize = 12.sp)
        // Keyed by folder id so each folder keeps its own reveal, swipe and animation state when
        // folders are added or removed. The hovered folder scales to 104% as a drop cue. Drop-zone
        // registration is tied to the folder id through DisposableEffect, so it is released when
        // the folder leaves composition.
        state.folders.forEach { folder -> key(folder.id) { val items = notes.filter { state.assignments[it.id] == folder.id }; val isHovered = drag?.hover?.key == folder.id; val highlight by animateFloatAsState(if (isHovered) 1.04f else 1f, spring(0.8f, 380f), label = "folderDropHighlight"); val revealed = remember(folder.id) { mutableStateOf(false) }; DisposableEffect(folder.id) { RecordingDropZoneDisposable(drag, folder) }
            // While revealed, the header rests at -172dp whatever the live finger offset is.
            // During a swipe the animation snaps, so the header tracks the finger, and on release
            // it springs to its resting place.
            val offset = remember(folder.id) { mutableFloatStateOf(0f) }; val swiping = remember(folder.id) { mutableStateOf(false) }; val dragging by swiping; val density = LocalDensity.current; val target = if (revealed.value) -with(density) { 172.dp.toPx() } else offset.floatValue; val animatedOffset by animateFloatAsState(target, if (dragging) snap() else spring(0.86f, 420f), label = "folderSwipe")
            // The action row is drawn only after the header has moved more than 1px left. Its
            // drawing is clipped to the strip the header has uncovered, using visible = width +
            // offset clamped to the row. Example: a 500px row at offset -200 shows only its right
            // 200px, while at -516 visible clamps to 0 and the whole row shows. Both actions set
            // their dialog state and hide the row again.
            Box(Modifier.fillMaxWidth().graphicsLayer { scaleX = highlight; scaleY = highlight }.clip(chatShape)) {
                // Swipe actions revealed behind the folder card
                if (animatedOffset < -1f) Row(Modifier.align(Alignment.TopEnd).zIndex(2f).width(164.dp).height(80.dp).drawWithContent { val visible = (size.width + animatedOffset).coerceIn(0f, size.width); clipRect(left = visible, right = size.width) { this@drawWithContent.drawContent() } }, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) { GlassOutlinedButton({ addingNotes = items; revealed.value = false }, Modifier.fillMaxHeight().weight(1f).testTag("folder_add_note_${folder.id}"), shape = chatShape, contentPadding = PaddingValues(5.dp)) { Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) { DesignIcon("book"); Text(AppText.recordingsSelect.get(), maxLines = 1, fontSize = 12.sp, overflow = TextOverflow.Ellipsis) } }; GlassButton({ deletingFolder = folder; revealed.value = false }, Modifier.fillMaxHeight().weight(1f).testTag("folder_dissolve_${folder.id}"), shape = chatShape, colors = ButtonDefaults.buttonColors(Color(0xFFD32F2F), Color.White), contentPadding = PaddingValues(5.dp)) { Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) { DesignIcon("trash"); Text(AppText.confirm.get(), maxLines = 1, fontSize = 12.sp, overflow = TextOverflow.Ellipsis) } } }
                // A hovered folder lightens each colour channel by 0.12, capped at 1 so the value
                // stays in range.
                GlassSurface(Modifier.testTag("recording_folder_${folder.id}").fillMaxWidth(), shape = chatShape, color = if (isHovered) surfaceColor.copy(red = minOf(surfaceColor.red + .12f, 1f), green = minOf(surfaceColor.green + .12f, 1f), blue = minOf(surfaceColor.blue + .12f, 1f)) else surfaceColor) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Only this header row moves with the swipe. It acts as both the folder's
                        // drop target and the swipe gesture source, keyed by folder id. The expand
                        // toggle goes through save, so the open or closed state is persisted with
                        // the rest.
                        Row(Modifier.fillMaxWidth().graphicsLayer { translationX = animatedOffset }.testTag("folder_header_${folder.id}").recordingDropZone(folder.id, true, drag).pointerInput(folder.id) { folderSwipeHandler(density, revealed, offset, swiping) }, verticalAlignment = Alignment.CenterVertically) { AppIcon(if (folder.expanded) Icons.Filled.FolderOpen else Icons.Filled.Folder, null, tint = iconColor); Column(Modifier.weight(1f).padding(start = 8.dp)) { Text(folder.title, fontWeight = FontWeight.SemiBold); Text(if (isHovered) recordingCopy("松开放入文件夹", "Release to move here") else "${items.size} ${recordingCopy("份录音 · 左滑查看更多", "recordings · swipe left")}", color = if (isHovered) iconColor else muted, fontSize = 12.sp) }; IconButton({ folderName = folder.title; editing = folder }) { Icon(AppIcons.DriveFileRenameOutline, AppText.renameFolder.get(), tint = muted) }; IconButton({ save(state.copy(folders = state.folders.map { if (it.id == folder.id) it.copy(expanded = !it.expanded) else it })) }, Modifier.testTag("folder_toggle_${folder.id}")) { AppIcon(if (folder.expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, if (folder.expanded) recordingCopy("收起文件夹", "Collapse folder") else recordingCopy("展开文件夹", "Expand folder")) } }
                        AnimatedVisibility(folder.expanded, enter = expandVertically() + fadeIn(), exit = shrinkVertically() + fadeOut()) {
                            // An empty folder shows a hint instead of rows.
                            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { if (items.isEmpty()) { Text(recordingCopy("点击录音右侧文件夹按钮移入这里", "Use a recording's folder button to move it here"), color = muted, fontSize = 12.sp) }
                                // Passing folder.id tells each row which folder it sits in; the
                                // unfiled rows further down get no folder id.
                                items.forEach { note -> key(note.id) { RecordingLibraryRow(note, { onOpen(note.id) }, { model.deleteRecording(note.id) }, { movingNote = note }, { addingNotes = listOf(note) }, folder.id) } }
                            }
                        }
                    }
                }
            }
        } }
        // A note counts as unfiled when it has no assignment or when its assignment points at a
        // folder that no longer exists. This keeps a dangling folder id from hiding a recording.
        val unfiled = notes.filter { state.assignments[it.id] == null || state.folders.none { folder -> folder.id == state.assignments[it.id] } }
        if (notes.isEmpty()) WhiteCard(content = ComposableSingletonsRecordingFolders.noRecordingsMessage)
        // Shown only when folders exist, matching the zone removal in the SideEffect. Its label is
        // a drop hint while empty and a count otherwise.
        if (state.folders.isNotEmpty()) {
            GlassSurface(modifier = Modifier.fillMaxWidth().recordingDropZone(RecordingUnfiledSectionTarget, true, drag).testTag("recording_unfiled_section"), shape = chatShape, color = surfaceColor) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) { DesignIcon("folder-open", tint = iconColor); Text(recordingCopy("未分类", "Unfiled"), style = MaterialTheme.typography.titleSmall); Text(if (unfiled.isEmpty()) recordingCopy("拖入这里移出文件夹", "Drop here to move out") else unfiled.size.toString(), color = muted, fontSize = 12.sp) }
            }
        }
        unfiled.forEach { note -> key(note.id) { RecordingLibraryRow(note, { onOpen(note.id) }, { model.deleteRecording(note.id) }, { movingNote = note }, { addingNotes = listOf(note) }) } }
    }
    // One dialog serves both create and rename, and naming is checked first. The saved title is
    // trimmed, confirm is disabled for blank input, and typed text is cut to 80 characters. A new
    // folder takes every other field from RecordingFolder's defaults, while a rename changes the
    // title of the folder with the matching id. The dialog closes after confirm whether or not the
    // save succeeded, and a failure appears in the error dialog.
    if (naming || editing != null) GlassAlertDialog(onDismissRequest = { naming = false; editing = null }, shape = chatShape, confirmButton = { TextButton({ val name = folderName.trim(); save(if (naming) state.copy(folders = state.folders + RecordingFolder(title = name)) else state.copy(folders = state.folders.map { if (it.id == editing?.id) it.copy(title = name) else it })); naming = false; editing = null }, enabled = folderName.isNotBlank(), content = ComposableSingletonsRecordingFolders.folderNameSaveLabel) }, dismissButton = { TextButton({ naming = false; editing = null }, content = ComposableSingletonsRecordingFolders.folderNameCancelLabel) }, title = { Text(if (naming) recordingCopy("新建文件夹", "New folder") else recordingCopy("重命名文件夹", "Rename folder")) }, text = { OutlinedTextField(folderName, { folderName = it.take(80) }, Modifier.testTag("folder_name"), label = ComposableSingletonsRecordingFolders.folderNameLabel, singleLine = true, shape = chatShape) })
    // Confirming dissolves the folder through the same persisted save path, then closes the
    // dialog.
    deletingFolder?.let { folder -> GlassAlertDialog(onDismissRequest = { deletingFolder = null }, shape = chatShape, confirmButton = { TextButton({ save(state.dissolve(folder.id)); deletingFolder = null }, content = ComposableSingletonsRecordingFolders.deleteFolderConfirmLabel) }, dismissButton = { TextButton({ deletingFolder = null }, content = ComposableSingletonsRecordingFolders.deleteFolderCancelLabel) }, title = ComposableSingletonsRecordingFolders.deleteFolderTitle, text = ComposableSingletonsRecordingFolders.deleteFolderMessage) }
    // The choice list is capped at 300dp tall and scrolls. Each choice moves the recording and
    // closes the dialog, while the confirm button only closes it.
    movingNote?.let { note -> GlassAlertDialog(onDismissRequest = { movingNote = null }, shape = chatShape, confirmButton = { TextButton({ movingNote = null }, content = ComposableSingletonsRecordingFolders.moveDoneLabel) }, title = ComposableSingletonsRecordingFolders.moveToFolderTitle, text = { Column(Modifier.heightIn(max = 300.dp).verticalScroll(rememberScrollState())) { TextButton({ save(state.move(note.id, null)); movingNote = null }, content = ComposableSingletonsRecordingFolders.unfiledOptionLabel); state.folders.forEach { folder -> TextButton({ save(state.move(note.id, folder.id)); movingNote = null }) { Text(folder.title) } } } }) }
    // Here the lambda parameter notes is the pending list, which shadows the sorted list above.
    // The dialog's callback clears it to close the dialog.
    addingNotes?.let { notes -> AddRecordingsToNotebookDialog(model, notes) { addingNotes = null } }
    // Dismissing only clears the message; the folder state stays as it was after the failure.
    error?.let { msg -> GlassAlertDialog(onDismissRequest = { error = null }, shape = chatShape, confirmButton = { TextButton({ error = null }, content = ComposableSingletonsRecordingFolders.saveFailedOkLabel) }, title = ComposableSingletonsRecordingFolders.saveFailedTitle, text = { Text(msg) }) }
}
