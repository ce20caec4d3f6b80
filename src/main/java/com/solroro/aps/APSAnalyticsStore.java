/*
 * Stores analytics events as JSON text in one SQLite table keyed by event id, with a creation time
 * filled in by the database. saveEvent inserts one event, readEvents streams stored events newest
 * first to a consumer that may stop early, and dropEvents deletes a set of ids. Each method opens
 * its own database handle and closes it before returning.
 */
package com.solroro.aps;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collection;
import java.util.Collections;

import org.json.JSONException;

final class APSAnalyticsStore extends SQLiteOpenHelper
{

    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "appc-analytics.db";
    private static final String TAG = "APSAnalyticsStore";

    APSAnalyticsStore(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db)
    {
        // The id primary key makes a second insert with the same id fail, and the created default
        // gives readEvents its ordering.
        db.execSQL("CREATE TABLE events (id TEXT PRIMARY KEY, content TEXT, created DATETIME DEFAULT CURRENT_TIMESTAMP);");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    final void dropEvents(Collection<String> ids)
    {
        // An empty collection returns before any database is opened.
        if (ids.isEmpty()) {
            return;
        }
        // Bind the ids as arguments instead of inlining them into the SQL.
        String[] args = new String[ids.size()];
        int index = 0;
        for (String id : ids) {
            // String.valueOf turns a null id into the text "null".
            args[index++] = String.valueOf(id);
        }
        // For three ids this yields "?,?,?", so the clause becomes "id IN (?,?,?);".
        String placeholders = TextUtils.join(",", Collections.nCopies(args.length, "?"));
        try (SQLiteDatabase db = getWritableDatabase())
        {
            db.delete("events", "id IN (" + placeholders + ");", args);
        }
        catch (SQLException e) {
            Log.e(TAG, "Error removing events: " + e);
        }
    }

    final void readEvents(EventConsumer consumer)
    {
        try (SQLiteDatabase db = getReadableDatabase())
        {
            // Rows are ordered by the database-assigned created time, newest first.
            try (Cursor cursor = db.rawQuery("SELECT content FROM events ORDER BY created DESC", null)) {
                while (cursor.moveToNext())
                {
                    APSAnalyticsEvent event;
                    try
                    {
                        event = APSAnalyticsEvent.parse(cursor.getString(0));
                    }
                    catch (JSONException e) {
                        // Rows whose content fails to parse are skipped and left in the table.
                        Log.e(TAG, "Error reading JSON: ", e);
                        continue;
                    }

                    // Returning false ends the read, and both resources are still closed; database
                    // errors are not caught here and reach the caller.
                    if (!consumer.accept(event)) {
                        break;
                    }
                }
            }
        }
    }

    final void saveEvent(APSAnalyticsEvent event)
    {
        // The message is only built when debug logging is on for this tag.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Storing new event: " + event.toString());
        }
        try (SQLiteDatabase db = getWritableDatabase())
        {
            // Content is event.toString(), which readEvents parses back; a duplicate id raises an
            // SQLException that is logged below.
            db.execSQL("INSERT INTO events (id, content) values(?, ?)", new Object[] {
                                       event.getId(),
                                       event.toString() });
        }
        catch (SQLException e) {
            Log.e(TAG, "Error adding event: " + e);
        }
    }

    /**
     * Performs an operation over a record read from the events table.
     */
    interface EventConsumer
    {
        /**
         * Processes a single event from the store.
         *
         * @return true to request the next event, false to stop the read.
         */
        boolean accept(APSAnalyticsEvent event);
    }
}
