/*
 * Stores each account's notebooks, their sources, saved note snapshots and queued import requests
 * in one SQLite database, and every query is filtered by owner. Writes increment a revision
 * counter held in Compose state, so composables that read it recompose after changes. Adding
 * sources runs in one transaction that checks the book exists, drops duplicates and enforces size
 * limits before inserting. A snapshot turns the current sources into a lesson note and stores it
 * under its content digest. A queued import starts as pending, is deleted once complete, and is
 * otherwise marked for retry.
 */
package app.valmeto.mobile

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.compose.runtime.mutableIntStateOf
import org.json.JSONObject

/**
 * Opens the database file at schema version 1 through the application context.
 */
class NotebookStore(context: Context) : SQLiteOpenHelper(context.applicationContext,"valmeto_notebooks_25.db",null,1){
    /**
     * Source and import ids are unique per owner rather than per book, because their primary keys
     * are (owner, id). Snapshots are keyed by digest, so identical content is stored once per
     * book. The index matches the owner, book and created_at filter and ordering used when reading
     * sources.
     */
    override fun onCreate(db:SQLiteDatabase){db.execSQL("CREATE TABLE books(owner TEXT NOT NULL,id TEXT NOT NULL,title TEXT NOT NULL,created_at INTEGER NOT NULL,PRIMARY KEY(owner,id))");db.execSQL("CREATE TABLE sources(owner TEXT NOT NULL,book_id TEXT NOT NULL,id TEXT NOT NULL,title TEXT NOT NULL,kind TEXT NOT NULL,body TEXT NOT NULL,url TEXT,recording_id TEXT,created_at INTEGER NOT NULL,PRIMARY KEY(owner,id))");db.execSQL("CREATE INDEX book_sources ON sources(owner,book_id,created_at)");db.execSQL("CREATE TABLE snapshots(owner TEXT NOT NULL,book_id TEXT NOT NULL,digest TEXT NOT NULL,body TEXT NOT NULL,PRIMARY KEY(owner,book_id,digest))");db.execSQL("CREATE TABLE imports(owner TEXT NOT NULL,book_id TEXT NOT NULL,id TEXT NOT NULL,body TEXT NOT NULL,status TEXT NOT NULL,PRIMARY KEY(owner,id))")}
    override fun onUpgrade(db:SQLiteDatabase,old:Int,now:Int){}
    /**
     * Lists newest first and breaks ties on equal timestamps by id.
     */
    fun books(owner:String):List<ResearchBook> = readableDatabase.rawQuery("SELECT id,title,created_at FROM books WHERE owner=? ORDER BY created_at DESC,id",arrayOf(owner)).use{ buildList{ while(it.moveToNext()) add(ResearchBook(it.getString(0),it.getString(1),it.getLong(2))) } }
    /**
     * The title is trimmed before both the length check and storage, so "  Plan " is saved as
     * "Plan". The 100-book limit counts existing rows first; a 101st notebook fails with
     * IllegalArgumentException.
     */
    fun create(owner:String,title:String):ResearchBook{require(owner.isNotBlank()&&title.trim().length in 1..80);require(books(owner).size<100){"最多创建 100 本笔记本"};val book=ResearchBook(title=title.trim());writableDatabase.execSQL("INSERT INTO books VALUES(?,?,?,?)",arrayOf(owner,book.id,book.title,book.createdAt));revision++;return book}
    /**
     * check throws IllegalStateException unless exactly one row for this owner and id was updated.
     */
    fun rename(owner:String,id:String,title:String){require(title.trim().length in 1..80);check(writableDatabase.update("books",ContentValues().apply{put("title",title.trim())},"owner=? AND id=?",arrayOf(owner,id))==1);revision++}
    /**
     * Lists oldest first; url and recording_id come back null when they were not set.
     */
    fun sources(owner:String,id:String):List<ResearchSource> = readableDatabase.rawQuery("SELECT id,title,kind,body,url,recording_id FROM sources WHERE owner=? AND book_id=? ORDER BY created_at,id",arrayOf(owner,id)).use{ buildList{ while(it.moveToNext()) add(ResearchSource(it.getString(0),it.getString(1),it.getString(2),it.getString(3),it.getString(4),it.getString(5))) } }
    /**
     * Discards the inserted count, so a duplicate source is skipped without any signal.
     */
    fun add(owner:String,id:String,source:ResearchSource) = addMany(owner,id,listOf(source)).let{}
    // Skips sources already present by id, recording or identical title and text; returns how many were inserted.
    @Synchronized fun addMany(owner:String,id:String,incoming:List<ResearchSource>):Int{var count=0;writableDatabase.beginTransaction();try{val book=books(owner).firstOrNull{it.id==id}?:throw IllegalArgumentException("找不到当前账号的笔记本");val local=sources(owner,id).toMutableList();val added=mutableListOf<ResearchSource>();incoming.forEach{source->require(source.title.isNotBlank()&&source.text.isNotBlank());source.url?.let{require(safeNoteUrl(it))};if(local.none{it.id==source.id||(it.recordingId!=null&&it.recordingId==source.recordingId)||it.title==source.title&&it.text==source.text}){local+=source;added+=source}};require(local.size<=100&&local.sumOf{it.text.length}<=500_000){"最多 100 份资料、合计 50 万字符，请拆分笔记本"};added.forEach{source->writableDatabase.execSQL("INSERT INTO sources VALUES(?,?,?,?,?,?,?,?,?)",arrayOf(owner,book.id,source.id,source.title.take(180),source.kind,source.text,source.url,source.recordingId,System.currentTimeMillis()));count++};writableDatabase.setTransactionSuccessful()}finally{writableDatabase.endTransaction()};if(count>0)revision++;return count}
    /**
     * Deletes at most one row, and bumps the revision even when nothing matched.
     */
    fun remove(owner:String,book:String,id:String){writableDatabase.delete("sources","owner=? AND book_id=? AND id=?",arrayOf(owner,book,id));revision++}
    /**
     * Because of INSERT OR IGNORE, an unchanged notebook produces the same digest and adds no new
     * row. The built note is returned whether or not it was stored.
     */
    fun snapshot(owner:String,book:ResearchBook):LessonNote{val note=notebookLesson(book,sources(owner,book.id));val digest=noteContentDigest(note);writableDatabase.execSQL("INSERT OR IGNORE INTO snapshots VALUES(?,?,?,?)",arrayOf(owner,book.id,digest,NoteExchange.encodeNote(note)));return note}
    /**
     * Returns null both when no row matches and when the stored line fails to parse.
     */
    fun snapshotFor(owner:String,book:String,digest:String):LessonNote? = readableDatabase.rawQuery("SELECT body FROM snapshots WHERE owner=? AND book_id=? AND digest=?",arrayOf(owner,book,digest)).use{c->if(c.moveToFirst())NoteExchange.parseLine(c.getString(0)).getOrNull() else null}
    /**
     * getString throws JSONException if requestId is missing. Reusing a requestId for the same
     * owner breaks the primary key, and execSQL throws.
     */
    fun queueImport(owner:String,book:String,body:JSONObject):NotebookImport{val id=body.getString("requestId");writableDatabase.execSQL("INSERT INTO imports VALUES(?,?,?,?,?)",arrayOf(owner,book,id,body.toString(),"pending"));revision++;return NotebookImport(id,book,body.toString(),"pending")}
    /**
     * No ORDER BY, so the order of rows is whatever SQLite returns.
     */
    fun imports(owner:String,book:String):List<NotebookImport> = readableDatabase.rawQuery("SELECT id,body,status FROM imports WHERE owner=? AND book_id=?",arrayOf(owner,book)).use{ buildList{ while(it.moveToNext()) add(NotebookImport(it.getString(0),book,it.getString(1),it.getString(2))) } }
    /**
     * An unknown id changes no row, but the revision is still bumped.
     */
    fun importState(owner:String,id:String,complete:Boolean){if(complete)writableDatabase.delete("imports","owner=? AND id=?",arrayOf(owner,id))else writableDatabase.execSQL("UPDATE imports SET status='retry' WHERE owner=? AND id=?",arrayOf(owner,id));revision++}
    /**
     * Because the counter is kept in the companion object, every store instance shares one
     * revision, and only this class can change it.
     */
    companion object{private val revisionState=mutableIntStateOf(0);var revision:Int get()=revisionState.intValue;private set(value){revisionState.intValue=value}}
}

/** A notebook: a new one gets a fresh id and the time it was made. */
data class ResearchBook(val id: String = java.util.UUID.randomUUID().toString(), val title: String, val createdAt: Long = System.currentTimeMillis())

/** One source of a notebook: a recording's summary, a document's text or a web page; [kind] is one of [SourceKind]. */
data class ResearchSource(val id: String = java.util.UUID.randomUUID().toString(), val title: String, val kind: String, val text: String, val url: String? = null, val recordingId: String? = null)

/**
 * These strings are the values written to the sources table's kind column.
 */
object SourceKind {
    const val RECORDING = "录音总结"
    const val DOCUMENT = "文件"
    const val WEB = "网页"
}

/** Only http and https links are kept as a source's address. */
fun safeNoteUrl(url: String): Boolean = runCatching { java.net.URI(url).let { (it.scheme == "http" || it.scheme == "https") && !it.host.isNullOrBlank() } }.getOrDefault(false)
