/*
 * Manages newsentryrow.db, a SQLite file with a NewsEntryRow table and a SubscriptionsTags table,
 * through ORMLite. getHelper returns one shared instance and counts its users; every user must
 * call close once, and only the close that brings the count to zero closes the connection.
 * onCreate builds both tables for a new file, onUpgrade drops and rebuilds them, and the two DAO
 * getters cache what ORMLite returns until that final close.
 */
package com.evvavel.noimd.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.evvavel.noimd.models.NewsEntryRow;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

public class NewsEntryRowDBHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Outstanding getHelper calls; atomic so counting from several threads stays exact.
     */
    private static final AtomicInteger usageCounter = new AtomicInteger(0);
    private static NewsEntryRowDBHelper helper = null;

    // name of the database file for your application -- change to something appropriate for your app
    private static final String DATABASE_NAME = "newsentryrow.db";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 1;

    private Dao<NewsEntryRow, Integer> newsEntryRowDao = null;
    private RuntimeExceptionDao<NewsEntryRow, Integer> runtimeNewsEntryRowDao = null;

    public NewsEntryRowDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so only one instance is built; the first caller's context is kept and later
     * calls only bump the count.
     */
    public synchronized static NewsEntryRowDBHelper getHelper(Context context) {
        if(helper == null) {
            helper = new NewsEntryRowDBHelper(context);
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

    public void createTable(ConnectionSource connectionSource) throws SQLException{
        TableUtils.createTable(connectionSource, NewsEntryRow.class);
        TableUtils.createTable(connectionSource, NewsEntryRow.SubscriptionsTags.class);
    }

    /**
     * No migration: any version change drops both tables, ignoring drop errors, and recreates them
     * empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Log.i(NewsEntryRowDBHelper.class.getName(), "onUpgrade");
            dropTable(connectionSource, true);
            onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e) {
            Log.e(NewsEntryRowDBHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    public void dropTable(ConnectionSource connectionSource, boolean ignoreError) throws SQLException{
        TableUtils.dropTable(connectionSource, NewsEntryRow.class, ignoreError);
        TableUtils.dropTable(connectionSource, NewsEntryRow.SubscriptionsTags.class, ignoreError);
    }

    /**
     * Checked variant whose operations throw SQLException; the runtime getter below reaches the
     * same NewsEntryRow table with unchecked failures.
     */
    public Dao<NewsEntryRow, Integer> getNewsEntryRowDao() throws SQLException {
        if(newsEntryRowDao == null) {
            newsEntryRowDao = getDao(NewsEntryRow.class);
        }
        return newsEntryRowDao;
    }

    public RuntimeExceptionDao<NewsEntryRow, Integer> getRuntimeNewsEntryRowDao() {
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
        // After getHelper twice, the first close leaves the count at 1 and returns early; the
        // second reaches 0, closes the connection, and clears both DAOs and the singleton.
        super.close();
        runtimeNewsEntryRowDao = null;
        newsEntryRowDao = null;
        helper = null;
    }
}
