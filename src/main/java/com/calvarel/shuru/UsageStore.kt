/*
 * Stores usage sessions, unlock timestamps and a watermark in a local SQLite database. Sessions
 * are keyed by package and start, so upserting a session first saved open (end 0) and later closed
 * replaces the row instead of adding a second one. Unlocks are keyed by timestamp, so repeated
 * batches add nothing new. openSession yields the newest open row, while the range queries read
 * stored data back for a view.
 */
package com.calvarel.shuru

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class UsageStore(ctx: Context) : SQLiteOpenHelper(ctx.applicationContext, FileName, null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE sessions(pkg TEXT NOT NULL, label TEXT NOT NULL, start INTEGER NOT NULL, end INTEGER NOT NULL, PRIMARY KEY(pkg, start))")
        db.execSQL("CREATE TABLE unlocks(ts INTEGER PRIMARY KEY)")
        db.execSQL("CREATE TABLE meta(k TEXT PRIMARY KEY, v TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, o: Int, n: Int) = Unit

    /**
     * The watermark is kept as text in meta and reads as 0 when the row is absent or its value
     * does not parse as a number.
     */
    fun watermark(): Long = readableDatabase
        .rawQuery("SELECT v FROM meta WHERE k='watermark'", null)
        .use { if (it.moveToFirst()) it.getString(0).toLongOrNull() ?: 0L else 0L }

    fun setWatermark(ts: Long) {
        writableDatabase.execSQL(
            "INSERT OR REPLACE INTO meta(k,v) VALUES('watermark',?)", arrayOf(ts.toString())
        )
    }

    /**
     * Only rows with end exactly 0 count as open, and the latest start wins.
     */
    fun openSession(): UsageSession? = readableDatabase
        .rawQuery(
            "SELECT pkg,label,start,end FROM sessions WHERE end=0 ORDER BY start DESC LIMIT 1",
            null
        )
        .use { if (it.moveToFirst()) row(it) else null }

    fun upsert(sessions: List<UsageSession>) {
        if (sessions.isEmpty()) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            sessions.forEach {
                db.execSQL(
                    "INSERT OR REPLACE INTO sessions(pkg,label,start,end) VALUES(?,?,?,?)",
                    arrayOf(it.pkg, it.label, it.start.toString(), it.end.toString())
                )
            }
            // Without this call endTransaction rolls the batch back, so a failure on any row
            // discards the whole list.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun addUnlocks(ts: List<Long>) {
        if (ts.isEmpty()) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Timestamps that are already stored are skipped rather than raising a constraint
            // error.
            ts.forEach { db.execSQL("INSERT OR IGNORE INTO unlocks(ts) VALUES(?)", arrayOf(it.toString())) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // Sessions/unlocks that overlap [from, to), for the requested view range.
    fun sessionsBetween(from: Long, to: Long): List<UsageSession> = readableDatabase.rawQuery(
        "SELECT pkg,label,start,end FROM sessions WHERE start<? AND (end=0 OR end>?) ORDER BY start",
        arrayOf(to.toString(), from.toString())
    ).use { rows(it) }

    /**
     * The range is half-open: with from=100 and to=200, a value of 100 is included and 200 is not.
     */
    fun unlocksBetween(from: Long, to: Long): List<Long> = readableDatabase.rawQuery(
        "SELECT ts FROM unlocks WHERE ts>=? AND ts<? ORDER BY ts",
        arrayOf(from.toString(), to.toString())
    ).use { c ->
        val out = mutableListOf<Long>()
        while (c.moveToNext()) out.add(c.getLong(0))
        out
    }

    private fun row(c: Cursor) = UsageSession(c.getString(0), c.getString(1), c.getLong(2), c.getLong(3))
    private fun rows(c: Cursor): List<UsageSession> = buildList {
        while (c.moveToNext()) add(row(c))
    }

    companion object {
        private const val FileName = "usage.db"
    }
}
