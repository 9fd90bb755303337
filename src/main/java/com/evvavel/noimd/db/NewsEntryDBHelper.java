/*
 * Opens the newsentry.db SQLite file through ORMLite and hands out DAOs for news entries,
 * comments, gallery items, videos, similar entries and tags. Callers get one shared instance from
 * getHelper, which counts them, and must pair each getHelper with one close. The connection is
 * really closed only when that count returns to zero. Android's open-helper calls onCreate for a
 * fresh file and onUpgrade when DATABASE_VERSION rises; both go through createTable and dropTable,
 * which list the same six model classes.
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
import com.evvavel.noimd.models.Comment;
import com.evvavel.noimd.models.NewsEntry;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

public class NewsEntryDBHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Number of getHelper calls not yet matched by close, shared by all callers; atomic so an
     * increment and a decrement from different threads are never lost.
     */
    private static final AtomicInteger usageCounter = new AtomicInteger(0);
    /**
     * The single instance returned by getHelper; set back to null by the final close so the next
     * getHelper builds a new one.
     */
    private static NewsEntryDBHelper helper = null;

    // name of the database file for your application -- change to something appropriate for your app
    private static final String DATABASE_NAME = "newsentry.db";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 1;

    /**
     * Cached DAOs that throw the checked SQLException; each stays null until its getter first
     * runs.
     */
    private Dao<NewsEntry, Integer> newsEntryDao = null;
    private Dao<Comment, Integer> commentDao = null;
    private Dao<NewsEntry.GalleryModel, Integer> galleryDao = null;
    private Dao<NewsEntry.VideoEntry, Integer> videoDao = null;
    private Dao<NewsEntry.SimilarNewsEntry, Integer> similarNewsDao = null;

    /**
     * Cached ORMLite wrappers that rethrow SQLException as an unchecked exception, so callers need
     * no try/catch.
     */
    private RuntimeExceptionDao<NewsEntry, Integer> runtimeNewsEntryDao = null;
    private RuntimeExceptionDao<Comment, Integer> runtimeCommentDao = null;
    private RuntimeExceptionDao<NewsEntry.GalleryModel, Integer> runtimeGalleryDao = null;

    private RuntimeExceptionDao<NewsEntry.VideoEntry, Integer> runtimeVideoDao = null;
    private RuntimeExceptionDao<NewsEntry.SimilarNewsEntry, Integer> runtimeSimilarDao = null;
    private RuntimeExceptionDao<NewsEntry.Tags, Integer> runtimeTagsDao = null;

    public NewsEntryDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so two threads cannot both see null and build two helpers. Only the first
     * call's context is used; later calls ignore their argument and just raise the count, e.g.
     * three calls give a count of 3 and need three closes.
     */
    public synchronized static NewsEntryDBHelper getHelper(Context context) {
        if(helper == null) {
            helper = new NewsEntryDBHelper(context);
        }
        usageCounter.incrementAndGet();
        return helper;
    }


    /**
     * Exceptions from table creation are printed here and rethrown in a RuntimeException, as
     * onUpgrade wraps its failures.
     */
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
     * Creates one table per model class in this order; if one call throws, the tables made before
     * it remain and the exception goes to the caller.
     */
    public void createTable(ConnectionSource connectionSource) throws SQLException{
        TableUtils.createTable(connectionSource, NewsEntry.class);
        TableUtils.createTable(connectionSource, Comment.class);
        TableUtils.createTable(connectionSource, NewsEntry.GalleryModel.class);
        TableUtils.createTable(connectionSource, NewsEntry.VideoEntry.class);

        TableUtils.createTable(connectionSource, NewsEntry.SimilarNewsEntry.class);
        TableUtils.createTable(connectionSource, NewsEntry.Tags.class);

    }

    /**
     * Any version change wipes the data: every table is dropped and built again, with no migration
     * of rows. A RuntimeException from onCreate is not caught here and passes straight out.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Log.i(NewsEntryDBHelper.class.getName(), "onUpgrade");
            dropTable(connectionSource, true);
            onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e) {
            Log.e(NewsEntryDBHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * With ignoreError true, as onUpgrade passes, a failed drop such as one for a missing table is
     * ignored, so the remaining drops still run.
     */
    public void dropTable(ConnectionSource connectionSource, boolean ignoreError) throws SQLException{
        TableUtils.dropTable(connectionSource, NewsEntry.class, ignoreError);
        TableUtils.dropTable(connectionSource, Comment.class, ignoreError);
        TableUtils.dropTable(connectionSource, NewsEntry.GalleryModel.class, ignoreError);
        TableUtils.dropTable(connectionSource, NewsEntry.VideoEntry.class, ignoreError);

        TableUtils.dropTable(connectionSource, NewsEntry.SimilarNewsEntry.class, ignoreError);
        TableUtils.dropTable(connectionSource, NewsEntry.Tags.class, ignoreError);
    }

    /**
     * The first call asks ORMLite for the DAO and stores it; later calls return the stored one
     * until close clears it. The other getters below follow the same pattern.
     */
    public Dao<NewsEntry, Integer> getNewsEntryDao() throws SQLException {
        if(newsEntryDao == null) {
            newsEntryDao = getDao(NewsEntry.class);
        }
        return newsEntryDao;
    }

    public Dao<Comment, Integer> getCommentDao() throws SQLException {
        if(commentDao == null) {
            commentDao = getDao(Comment.class);
        }
        return commentDao;
    }

    public Dao<NewsEntry.GalleryModel, Integer> getGalleryDao() throws SQLException {
        if(galleryDao == null) {
            galleryDao = getDao(NewsEntry.GalleryModel.class);
        }
        return galleryDao;
    }

    public Dao<NewsEntry.VideoEntry, Integer> getVideoDao() throws SQLException {
        if(videoDao == null) {
            videoDao = getDao(NewsEntry.VideoEntry.class);
        }
        return videoDao;
    }

    public Dao<NewsEntry.SimilarNewsEntry, Integer> getSimilarNewsDao() throws SQLException {
        if(similarNewsDao == null) {
            similarNewsDao = getDao(NewsEntry.SimilarNewsEntry.class);
        }
        return similarNewsDao;
    }

    public RuntimeExceptionDao<NewsEntry, Integer> getRuntimeNewsEntryDao() {
        if(runtimeNewsEntryDao == null) {
            runtimeNewsEntryDao = getRuntimeExceptionDao(NewsEntry.class);
        }
        return runtimeNewsEntryDao;
    }

    public RuntimeExceptionDao<Comment, Integer> getRuntimeCommentDao() {
        if(runtimeCommentDao == null) {
            runtimeCommentDao = getRuntimeExceptionDao(Comment.class);
        }
        return runtimeCommentDao;
    }

    public RuntimeExceptionDao<NewsEntry.GalleryModel, Integer> getRuntimeGalleryDao() {
        if(runtimeGalleryDao == null) {
            runtimeGalleryDao = getRuntimeExceptionDao(NewsEntry.GalleryModel.class);
        }
        return runtimeGalleryDao;
    }

    public RuntimeExceptionDao<NewsEntry.VideoEntry, Integer> getRuntimeVideoDao() {
        if(runtimeVideoDao == null) {
            runtimeVideoDao = getRuntimeExceptionDao(NewsEntry.VideoEntry.class);
        }
        return runtimeVideoDao;
    }


    public RuntimeExceptionDao<NewsEntry.SimilarNewsEntry, Integer> getRuntimeSimilarNewsDao() {
        if(runtimeSimilarDao == null) {
            runtimeSimilarDao = getRuntimeExceptionDao(NewsEntry.SimilarNewsEntry.class);
        }
        return runtimeSimilarDao;
    }

    /**
     * Tags have only this unchecked DAO; there is no checked-exception getter for them.
     */
    public RuntimeExceptionDao<NewsEntry.Tags, Integer> getRuntimeTagsDao() {
        if(runtimeTagsDao == null) {
            runtimeTagsDao = getRuntimeExceptionDao(NewsEntry.Tags.class);
        }
        return runtimeTagsDao;
    }

    @Override
    public void close() {
        // Each getHelper counted a user: only the last one's close closes the shared connection.
        if (usageCounter.decrementAndGet() > 0) {
            return;
        }
        // Reached only when the count falls to 0: after two getHelper calls the first close leaves
        // 1 and returns, the second leaves 0 and gets here. The cached DAOs are cleared so a later
        // getter asks ORMLite again.
        super.close();
        runtimeNewsEntryDao = null;
        newsEntryDao = null;

        runtimeCommentDao = null;
        commentDao = null;

        runtimeGalleryDao = null;
        galleryDao = null;

        videoDao = null;
        runtimeVideoDao = null;

        similarNewsDao = null;
        runtimeSimilarDao = null;

        runtimeTagsDao = null;
        // Clearing the singleton makes the next getHelper construct a fresh helper instead of
        // returning this closed one.
        helper = null;
    }
}
