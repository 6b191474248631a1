/*
 * Stores, per owner, the questions asked about notes with their answers, and which action items
 * are ticked, in two SQLite tables. create inserts a pending turn whose history is built from the
 * note's answered turns, and retry resets an unanswered turn to pending. complete and failed then
 * settle the turn by its id, and failed never touches a turn that has an answer. check and checked
 * keep the ticks as one row per owner, note and action. The schema is at version 1, and upgrade
 * does nothing.
 */
package app.valmeto.mobile

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Questions about notes and their answers, and the ticked action items of each note, kept per owner
 * in one SQLite file (the recordings' and the notebooks' each have their own).
 */
class RecordingInsightsStore(context: Context, dbName: String = RECORDINGS) : SQLiteOpenHelper(context.applicationContext, dbName, null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // The column order here does not matter to reads, because turns() names its columns. An
        // answer stays NULL until complete writes its JSON, and code starts as "".
        db.execSQL("CREATE TABLE turns(owner TEXT NOT NULL, note_id TEXT NOT NULL, id TEXT PRIMARY KEY, request_id TEXT NOT NULL, question TEXT NOT NULL, history TEXT NOT NULL, created_at INTEGER NOT NULL, web_search INTEGER NOT NULL, digest TEXT NOT NULL, status TEXT NOT NULL, code TEXT NOT NULL, answer TEXT)")
        // The composite primary key allows only one row per owner, note and action.
        db.execSQL("CREATE TABLE checks(owner TEXT NOT NULL, note_id TEXT NOT NULL, action TEXT NOT NULL, PRIMARY KEY(owner, note_id, action))")
    }

    override fun onUpgrade(db: SQLiteDatabase, old: Int, now: Int) {}

    /**
     * The indices follow the SELECT in turns(): 0 id to 7 status, 8 code, 9 answer. code is passed
     * last, and a NULL answer column gives a turn with no answer.
     */
    private fun Cursor.turn() = NoteInsightTurn(getString(0), getString(1), getString(2), JSONArray(getString(3)), getLong(4), getInt(5) == 1,
        getString(6), getString(7), getString(9)?.let { NoteInsightAnswer.parse(JSONObject(it)) }, getString(8))

    /**
     * Oldest first; rowid orders turns created in the same millisecond.
     */
    fun turns(owner: String, note: LessonNote): List<NoteInsightTurn> =
        readableDatabase.rawQuery("SELECT id, request_id, question, history, created_at, web_search, digest, status, code, answer FROM turns WHERE owner=? AND note_id=? ORDER BY created_at, rowid", arrayOf(owner, note.id))
            .use { buildList { while (it.moveToNext()) add(it.turn()) } }

    /** A new pending question; the note's answered turns go with it as history. grounded: answered from the note alone, no web search. */
    fun create(owner: String, note: LessonNote, question: String, grounded: Boolean = false): NoteInsightTurn {
        // A blank question throws IllegalArgumentException with a message in the current language.
        require(question.isNotBlank()) { recordingCopy("请输入问题", "Enter a question") }
        // Only answered turns enter the history, each as a {question, answer text} object.
        val history = JSONArray(turns(owner, note).mapNotNull { t -> t.answer?.let { JSONObject().put("question", t.question).put("answer", it.text) } })
        // Both the turn id and the request id are new. Web search is on unless grounded, and the
        // digest records the note content the question was asked against.
        val turn = NoteInsightTurn(UUID.randomUUID().toString(), UUID.randomUUID().toString(), question, history, System.currentTimeMillis(),
            !grounded, noteContentDigest(note), "pending", null)
        writableDatabase.insertOrThrow("turns", null, ContentValues().apply {
            put("owner", owner); put("note_id", note.id); put("id", turn.id); put("request_id", turn.requestId); put("question", question)
            put("history", history.toString()); put("created_at", turn.createdAt); put("web_search", if (turn.webSearch) 1 else 0)
            put("digest", turn.digest); put("status", "pending"); put("code", "")
        })
        return turn
    }

    /**
     * An unanswered turn asked again: under its own request id (the service answers the work it
     * holds), or under a new one when a fresh request may start and the user confirmed it.
     */
    fun retry(owner: String, note: LessonNote, turnId: String, mayStartNewRequest: Boolean = false, confirmFreshRequest: Boolean = false): NoteInsightTurn {
        // single throws if no turn with this id is found or if it is already answered, so an
        // answered turn is never retried.
        val turn = turns(owner, note).single { it.id == turnId && it.answer == null }
        // A new request id needs both flags; with either one false, the turn's old request id is
        // reused.
        val requestId = if (mayStartNewRequest && confirmFreshRequest) UUID.randomUUID().toString() else turn.requestId
        writableDatabase.update("turns", ContentValues().apply { put("request_id", requestId); put("status", "pending"); put("code", "") },
            "owner=? AND id=?", arrayOf(owner, turnId))
        // The copy is returned without reading the row again.
        return turn.copy(requestId = requestId, status = "pending", code = "")
    }

    fun complete(turn: NoteInsightTurn, answer: NoteInsightAnswer) {
        writableDatabase.update("turns", ContentValues().apply { put("status", "answered"); put("code", ""); put("answer", answer.toJson().toString()) },
            "id=?", arrayOf(turn.id))
    }

    /** An answered turn stays answered. */
    fun failed(turn: NoteInsightTurn, code: String) {
        // The "answer IS NULL" condition makes a failure arriving after an answer change nothing.
        writableDatabase.update("turns", ContentValues().apply { put("status", "failed"); put("code", code) }, "id=? AND answer IS NULL", arrayOf(turn.id))
    }

    fun check(owner: String, noteId: String, action: String, checked: Boolean) {
        // CONFLICT_IGNORE makes ticking an action twice harmless, and unticking deletes its row.
        if (checked) writableDatabase.insertWithOnConflict("checks", null, ContentValues().apply { put("owner", owner); put("note_id", noteId); put("action", action) }, SQLiteDatabase.CONFLICT_IGNORE)
        else writableDatabase.delete("checks", "owner=? AND note_id=? AND action=?", arrayOf(owner, noteId, action))
    }

    fun checked(owner: String, noteId: String): Set<String> =
        readableDatabase.rawQuery("SELECT action FROM checks WHERE owner=? AND note_id=?", arrayOf(owner, noteId)).use { buildSet { while (it.moveToNext()) add(it.getString(0)) } }

    companion object {
        const val RECORDINGS = "valmeto_recording_insights_25.db"
    }
}
