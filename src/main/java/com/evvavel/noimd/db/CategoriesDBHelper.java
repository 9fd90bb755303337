package com.evvavel.noimd.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.evvavel.noimd.models.Category;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the Category table in "categories.db". Callers get the shared instance through getHelper.
 */
public class CategoriesDBHelper extends OrmLiteSqliteOpenHelper {

    private static final AtomicInteger usageCounter = new AtomicInteger(0);
    private static CategoriesDBHelper helper = null;

    // name of the database file for your application -- change to something appropriate for your app
    private static final String DATABASE_NAME = "categories.db";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 1;

    private RuntimeExceptionDao<Category, Integer> runtimeCategoryDao = null;

    public CategoriesDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so concurrent first calls share one helper. The context passed on the first call is
     * the one kept until close() clears it.
     */
    public synchronized static CategoriesDBHelper getHelper(Context context) {
        if(helper == null) {
            helper = new CategoriesDBHelper(context);
        }
        usageCounter.incrementAndGet();
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Category.class);
        } catch (SQLException e) {
            e.printStackTrace();
            // Rethrown, so the database is not marked created without its tables.
            throw new RuntimeException(e);
        }
    }

    /**
     * A version change drops the table and recreates it empty; the categories are fetched again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Log.i(CategoriesDBHelper.class.getName(), "onUpgrade");
            TableUtils.dropTable(connectionSource, Category.class, true);
            onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e) {
            Log.e(CategoriesDBHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Cached after the first call and cleared by close(). SQL errors come back as RuntimeException.
     */
    public RuntimeExceptionDao<Category, Integer> getRuntimeCategoryDao() {
        if(runtimeCategoryDao == null) {
            runtimeCategoryDao = getRuntimeExceptionDao(Category.class);
        }
        return runtimeCategoryDao;
    }

    @Override
    public void close() {
        // Each getHelper counted a user: only the last one's close closes the shared connection.
        if (usageCounter.decrementAndGet() > 0) {
            return;
        }
        super.close();
        runtimeCategoryDao = null;
        helper = null;
    }
}
