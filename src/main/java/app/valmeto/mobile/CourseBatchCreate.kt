/*
 * A form for adding one course. It collects the course's name, location and teacher once, plus a
 * list of editable session rows, and saving turns each row into a Course that shares those fields.
 * The rows are kept as an immutable list in Compose state, and every edit assigns a new list built
 * by updateSession, which makes the screen recompose. Saving parses each row's text with
 * ScheduleRules and then checks it with Course.error(). The first failure stops the save and shows
 * its message, and onBack runs only when onSave returns true.
 */
package app.valmeto.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import im.valmeto.shared.ScheduleRules

@Composable
fun CourseBatchCreate(
    onBack: () -> Unit,
    onSave: (List<Course>) -> Boolean,
) {
    var name by remember { mutableStateOf("") }
    var location by remember { mutableStateOf("") }
    var teacher by remember { mutableStateOf("") }
    // Set only by the save handler's catch block, and shown in red under the rows while it is
    // non-null.
    var error by remember { mutableStateOf<String?>(null) }
    // Starts with one row of default values. Every change assigns a new list instead of changing
    // items in place.
    var sessions by remember { mutableStateOf(listOf(NewSession())) }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        ScreenHeading("添加课程", onBack)
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("课程名称") },
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = location,
                onValueChange = { location = it },
                label = { Text("地点") },
                modifier = Modifier.fillMaxWidth(),
            )

            OutlinedTextField(
                value = teacher,
                onValueChange = { teacher = it },
                label = { Text("老师") },
                modifier = Modifier.fillMaxWidth(),
            )

            // Each card's callbacks capture this pass's index and session, then write back a copy
            // with one field changed.
            sessions.forEachIndexed { index, session ->
                WhiteCard {
                    Text("第 ${index + 1} 堂课", style = MaterialTheme.typography.titleMedium)
                    OutlinedTextField(
                        session.day,
                        { sessions = sessions.updateSession(index, session.copy(day = it)) },
                        label = { Text("星期，\"0\" 周日") },
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                            session.start,
                            { sessions = sessions.updateSession(index, session.copy(start = it)) },
                            label = { Text("开始") },
                            modifier = Modifier.weight(1f),
                        )
                        OutlinedTextField(
                            session.end,
                            { sessions = sessions.updateSession(index, session.copy(end = it)) },
                            label = { Text("结束") },
                            modifier = Modifier.weight(1f),
                        )
                    }
                    OutlinedTextField(
                        session.weeks,
                        { sessions = sessions.updateSession(index, session.copy(weeks = it)) },
                        label = { Text("上课周次，逗号间隔") },
                    )
                    // The delete button appears only when there is more than one row, so at least
                    // one row always stays. Removing a row by index moves the rows after it down
                    // one place.
                    if (sessions.size > 1) TextButton(onClick = { sessions = sessions.filterIndexed { i, _ -> i != index } }) {
                        Spacer(Modifier.width(6.dp))
                        Text("删除这堂课")
                    }
                }
            }
            // A new row starts with NewSession's default text.
            TextButton(onClick = { sessions = sessions + NewSession() }) {
                Spacer(Modifier.width(6.dp))
                Text("添加一堂不同时间的课")
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        PrimaryButton(
            text = "保存所有课程",
            onClick = {
                try {
                    // A name made only of whitespace counts as blank, so it fails here before any
                    // row is parsed.
                    if (name.isBlank()) throw IllegalArgumentException("请填写课程名称")
                    // Any row that fails aborts the whole batch, so a partial list is never passed
                    // to onSave. Non-numeric day text makes toInt throw. "0" is stored as 7, for
                    // example "0" becomes 7 and "3" stays 3. Every other number passes through
                    // unchanged.
                    val courses = sessions.map { item ->
                        Course(
                            name = name.trim(),
                            teacher = teacher.trim(),
                            address = location.trim(),
                            day = item.day.toInt().let { if (it == 0) 7 else it },
                            start = ScheduleRules.minute(item.start),
                            end = ScheduleRules.minute(item.end),
                            weeks = ScheduleRules.weeks(item.weeks).toSet(),
                        ).also { course -> course.error()?.let { throw IllegalArgumentException(it) } }
                    }
                    // If onSave returns false, the screen stays open and this branch sets no
                    // message.
                    if (onSave(courses)) onBack()
                } catch (cause: Throwable) {
                    // Catching Throwable turns parse failures into messages too. An exception with
                    // a null message clears the shown text.
                    error = cause.message
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp)
                .navigationBarsPadding(),
        )
    }
}

/**
 * Raw text of one session row, kept as strings until save. The defaults fill in day "1", 08:00 to
 * 09:40 and weeks "1-16".
 */
private data class NewSession(
    val day: String = "1",
    val start: String = "08:00",
    val end: String = "09:40",
    val weeks: String = "1-16",
)

/**
 * Returns a new list with only the item at index replaced. An index out of range gives back an
 * unchanged copy.
 */
private fun List<NewSession>.updateSession(index: Int, session: NewSession): List<NewSession> =
    mapIndexed { itemIndex, item -> if (itemIndex == index) session else item }
