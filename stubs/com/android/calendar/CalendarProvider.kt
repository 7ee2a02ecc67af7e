// Stand-in for Android's calendar provider (authority "com.android.calendar"), a system app that
// Robolectric lacks: the calendars and events tables, with only the columns used, in in-memory SQLite.
package com.android.calendar

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

/**
 * No calendar permission is checked here, unlike Android's calendar provider, which requires
 * READ_CALENDAR to read and WRITE_CALENDAR to write.
 */
class CalendarProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT)")
        db.execSQL(
            "CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT, " +
                "eventLocation TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT)"
        )
        return true
    }

    /** content://com.android.calendar/calendars or /events names the table. */
    private fun table(uri: Uri) = uri.pathSegments[0]

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert(table(uri), null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) =
        db.update(table(uri), values, selection, selectionArgs)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = db.delete(table(uri), selection, selectionArgs)

    override fun getType(uri: Uri): String? = null
}
