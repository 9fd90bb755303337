/*
 * Opens its own SQLite file, newsentrycommentssubscriptionsrow.db, holding a NewsEntryRow table
 * and a SubscriptionsTags table, kept apart from the same tables in the other helpers' files. A
 * shared instance comes from getHelper, which counts callers; each must call close once, and only
 * the last close shuts the connection and discards the instance. Table creation for a new file and
 * drop-and-recreate on a version change both go through createTable and dropTable.
 */
package com.evvavel.noimd.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.evvavel.noimd.models.NewsEntryRow;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

public class NewsEntryRowCommentsSubsDBHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Callers currently holding the helper: raised by getHelper, lowered by close, atomic across
     * threads.
     */
    private static final AtomicInteger usageCounter = new AtomicInteger(0);
    private static NewsEntryRowCommentsSubsDBHelper helper = null;

    // name of the database file for your application -- change to something appropriate for your app
    private static final String DATABASE_NAME = "newsentrycommentssubscriptionsrow.db";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 1;

    private RuntimeExceptionDao<NewsEntryRow, Integer> runtimeNewsEntryRowDao = null;
    private RuntimeExceptionDao<NewsEntryRow.SubscriptionsTags, Integer> runtimeTagsDao = null;

    public NewsEntryRowCommentsSubsDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized lazy construction; the context of the first call is the one kept, and every
     * call, first or not, adds one to the count.
     */
    public synchronized static NewsEntryRowCommentsSubsDBHelper getHelper(Context context) {
        if(helper == null) {
            helper = new NewsEntryRowCommentsSubsDBHelper(context);
        }
        usageCounter.incrementAndGet();
        return helper;
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            createTable(connectionSource);
        } catch (SQLException e) {
            e.printStackTrace();
            // Rethrown, so the database is not marked created without its tables.
            throw new RuntimeException(e);
        }
    }

    /**
     * NewsEntryRow is created before SubscriptionsTags; a failure on the second leaves the first
     * in place.
     */
    public void createTable(ConnectionSource connectionSource) throws SQLException{
        TableUtils.createTable(connectionSource, NewsEntryRow.class);
        TableUtils.createTable(connectionSource, NewsEntryRow.SubscriptionsTags.class);
    }

    /**
     * A version bump discards all stored rows: both tables are dropped, ignoring errors such as
     * missing tables, then recreated through onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Log.i(NewsEntryRowCommentsSubsDBHelper.class.getName(), "onUpgrade");
            dropTable(connectionSource, true);
            onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e) {
            Log.e(NewsEntryRowCommentsSubsDBHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    public void dropTable(ConnectionSource connectionSource, boolean ignoreError) throws SQLException{
        TableUtils.dropTable(connectionSource, NewsEntryRow.class, ignoreError);
        TableUtils.dropTable(connectionSource, NewsEntryRow.SubscriptionsTags.class, ignoreError);
    }

    /**
     * Built on first call and cached until the final close; only the NewsEntryRow table has a
     * getter here.
     */
    public RuntimeExceptionDao<NewsEntryRow, Integer> getRuntimeCommentsSubscrDao() {
        if(runtimeNewsEntryRowDao == null) {
            runtimeNewsEntryRowDao = getRuntimeExceptionDao(NewsEntryRow.class);
        }
        return runtimeNewsEntryRowDao;
    }

    @Override
    public void close() {
        // Each getHelper counted a user: only the last one's close closes the shared connection.
        if (usageCounter.decrementAndGet() > 0) {
            return;
        }
        super.close();
        // With a count of 1, close brings it to 0 and lands here; the cached DAO and the singleton
        // are cleared so the next getHelper starts over.
        runtimeNewsEntryRowDao = null;
        helper = null;
    }
}
