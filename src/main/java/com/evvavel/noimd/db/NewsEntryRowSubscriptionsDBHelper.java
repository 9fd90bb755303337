/*
 * Keeps NewsEntryRow and SubscriptionsTags tables in newsentrysubscriptionsrow.db, a file of its
 * own, via ORMLite. One shared helper comes from getHelper, which counts callers, and each caller
 * must balance it with one close. Only the close that returns the count to zero closes the
 * connection and forgets the instance. New files get both tables through onCreate, version changes
 * drop and rebuild them, and three lazy getters cache DAOs for the two tables.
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

public class NewsEntryRowSubscriptionsDBHelper extends OrmLiteSqliteOpenHelper {

    /**
     * How many getHelper calls are still open; shared across threads, hence atomic.
     */
    private static final AtomicInteger usageCounter = new AtomicInteger(0);
    private static NewsEntryRowSubscriptionsDBHelper helper = null;

    // name of the database file for your application -- change to something appropriate for your app
    private static final String DATABASE_NAME = "newsentrysubscriptionsrow.db";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 1;

    private Dao<NewsEntryRow, Integer> newsEntryRowDao = null;
    private RuntimeExceptionDao<NewsEntryRow, Integer> runtimeNewsEntryRowDao = null;
    private RuntimeExceptionDao<NewsEntryRow.SubscriptionsTags, Integer> runtimeTagsDao = null;

    public NewsEntryRowSubscriptionsDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized: the first call constructs the helper with its context, and every call adds one
     * to the count, so callers on several threads share one instance.
     */
    public synchronized static NewsEntryRowSubscriptionsDBHelper getHelper(Context context) {
        if(helper == null) {
            helper = new NewsEntryRowSubscriptionsDBHelper(context);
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
     * Creates the row table first and the tags table second; if the second throws, the first is
     * left in the file.
     */
    public void createTable(ConnectionSource connectionSource) throws SQLException{
        TableUtils.createTable(connectionSource, NewsEntryRow.class);
        TableUtils.createTable(connectionSource, NewsEntryRow.SubscriptionsTags.class);
    }

    /**
     * Drops both tables with ignoreError true, then recreates them, so rows stored before the
     * version change are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Log.i(NewsEntryRowSubscriptionsDBHelper.class.getName(), "onUpgrade");
            dropTable(connectionSource, true);
            onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e) {
            Log.e(NewsEntryRowSubscriptionsDBHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    public void dropTable(ConnectionSource connectionSource, boolean ignoreError) throws SQLException{
        TableUtils.dropTable(connectionSource, NewsEntryRow.class, ignoreError);
        TableUtils.dropTable(connectionSource, NewsEntryRow.SubscriptionsTags.class, ignoreError);
    }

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

    /**
     * Unchecked-only DAO for the tags table; like the others it is built on first call and then
     * reused.
     */
    public RuntimeExceptionDao<NewsEntryRow.SubscriptionsTags, Integer> getRuntimeTagsDao() {
        if(runtimeTagsDao == null) {
            runtimeTagsDao = getRuntimeExceptionDao(NewsEntryRow.SubscriptionsTags.class);
        }
        return runtimeTagsDao;
    }

    @Override
    public void close() {
        // Each getHelper counted a user: only the last one's close closes the shared connection.
        if (usageCounter.decrementAndGet() > 0) {
            return;
        }
        // The count has just reached 0, e.g. a single getHelper followed by its close. The
        // connection is closed and the two row DAOs and the singleton are cleared, so the next
        // getHelper creates a new helper.
        super.close();
        runtimeNewsEntryRowDao = null;
        newsEntryRowDao = null;
        helper = null;
    }
}
