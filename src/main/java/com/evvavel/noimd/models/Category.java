/*
 * Describes a news category that Gson fills from the server's category list and ORMLite keeps in a
 * local table keyed by identifier. getCategories is the entry point. On an empty table it fetches
 * from the server, stores the reply and reports the whole table with source INTERNET. With rows
 * already stored, it reports them at once with source DB and also refreshes from the server. The
 * callback then runs twice, once with DB and once with INTERNET or FAILURE, in no order the code
 * enforces. A failed request shows a message and reports an empty list.
 */
package com.evvavel.noimd.models;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.evvavel.noimd.R;
import com.evvavel.noimd.db.CategoriesDBHelper;
import com.evvavel.noimd.utils.ApiManager;
import com.evvavel.noimd.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * News category model. Stored via RuntimeExceptionDao.
 */
public class Category implements Serializable{
    /**
     * Category identifier constants; this class itself never reads them.
     */
    public static final int POLITICS_ID = 1;
    public static final int IN_WORLD_ID = 8;
    public static final int ECONOMICS_ID = 15;
    public static final int SOCIETY_ID = 25;
    public static final int SPORT_ID = 30;
    public static final int MONDEN_ID = 152;
    public static final int AUTO_ID = 154;
    public static final int SCIENCE_ID = 153;
    public static final int CAPITAL_ID = 156;
    public static final int BUSINESS_ID = 155;


    public static final int ANALYTICS_ID = 10000;
    public static final int VIDEOS_ID = 10001;

    public static final int MAIN_FEED = -1;


    /**
     * Source codes passed as the second argument of Callback.onCategoryReceived. INTERNET follows
     * a stored server reply, DB marks rows read from the local table, and FAILURE comes with an
     * empty list when the request failed.
     */
    public static final int INTERNET = 1;
    public static final int DB = 2;
    public static final int FAILURE = 3;


    @DatabaseField
    private String title;

    @DatabaseField
    private String url;

    @DatabaseField
    private int imageBackground;

    @DatabaseField
    private int imageId;

    /**
     * Primary key, filled from id_category; createOrUpdate in success matches stored rows on it.
     */
    @SerializedName("id_category")
    @DatabaseField(id = true)
    private int identifier;

    @DatabaseField
    private int position;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getImageBackground() {
        return imageBackground;
    }

    public void setImageBackground(int imageBackground) {
        this.imageBackground = imageBackground;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public int getIdentifier() {
        return identifier;
    }

    public void setIdentifier(int identifier) {
        this.identifier = identifier;
    }

    /**
     * The callback must cope with one or two calls per request, as described by the source codes.
     * The language from Utils.getLanguage goes with each request.
     */
    public static void getCategories(final Activity activity, final Callback callback) {


        // RuntimeExceptionDao rethrows database errors as unchecked exceptions, so none are caught
        // in this class.
        final RuntimeExceptionDao<Category, Integer> categoryDao = CategoriesDBHelper.getHelper(activity).getRuntimeCategoryDao();

        final String language = Utils.getLanguage(activity);

        // Loads every row on the calling thread only to test for an empty table; an empty table
        // takes the server-only path.
        if (categoryDao.queryForAll().size() == 0) {
            //Initial retrieval of categories from the server
            ApiManager.noi().categories(language, new retrofit.Callback<CategoriesResponseWrapper>() {
                @Override
                public void success(CategoriesResponseWrapper categoriesResponseWrapper, Response response) {
                    Category.success(categoriesResponseWrapper, categoryDao, callback);
                }

                @Override
                public void failure(RetrofitError error) {
                    Category.failure(error, activity, callback);
                }
            });
        } else {
            //Getting categories from local db...
            new AsyncTask<Void, Void, Void>() {
                // Written in doInBackground and read in onPostExecute, which AsyncTask runs after
                // it on the UI thread.
                List<Category> categoryList;

                @Override
                protected Void doInBackground(Void... params) {
                    categoryList = categoryDao.queryForAll();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    callback.onCategoryReceived(categoryList, DB);
                }
            }.execute();

            //...then synchronizing with internet in the background
            ApiManager.noi().categories(language, new retrofit.Callback<CategoriesResponseWrapper>() {
                @Override
                public void success(CategoriesResponseWrapper categoriesResponseWrapper, Response response) {
                    // A successful refresh reports again, giving the callback a second, full list
                    // with source INTERNET.
                    Category.success(categoriesResponseWrapper, categoryDao, callback);
                }

                @Override
                public void failure(RetrofitError error) {
                    Category.failure(error, activity, callback);
                }
            });

        }

    }

    /**
     * Persists the reply off the calling thread, then reports the whole table, not just the reply.
     * createOrUpdate never deletes, so rows the server no longer lists stay stored and reported.
     * For example, stored ids {1, 8} plus a reply of {8, 15} report 1, 8 and 15.
     */
    private static void success(CategoriesResponseWrapper categoriesResponseWrapper, final RuntimeExceptionDao<Category, Integer> categoryDao, final Callback callback) {
        final List<Category> categories = categoriesResponseWrapper.getCategories();
        //Adding list of categories to db...
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            List<Category> categoryList;

            @Override
            protected Void doInBackground(Void... params) {

                // createOrUpdate is keyed on identifier, so a category repeated in the reply ends
                // as one row holding the last copy's values. A reply without the key stores none.
                if (categories != null) {
                    for (Category category : categories) {
                        categoryDao.createOrUpdate(category);
                    }
                }
                //...and reading them back
                categoryList = categoryDao.queryForAll();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                callback.onCategoryReceived(categoryList, INTERNET);


            }
        };
        task.execute();
    }

    /**
     * Logs the error, shows the no-connection message over the activity and reports an empty list
     * with FAILURE. In the refresh path this can come alongside a DB delivery that already carried
     * stored rows.
     */
    private static void failure(final RetrofitError error, Activity activity, final Callback callback) {
        error.printStackTrace();
        Crouton.makeText(activity, activity.getString(R.string.no_internet_connection), Style.INFO).show();
        callback.onCategoryReceived(new ArrayList<Category>(), FAILURE);
    }


    /**
     * Receives each category list with its source code: INTERNET, DB or FAILURE.
     */
    public interface Callback {
        void onCategoryReceived(List<Category> categories, int source);
    }


}
