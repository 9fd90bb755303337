/*
 * A news item that serves as a Gson-mapped API object, an ORMLite table row and a Parcelable that
 * can travel in intents. Lists fetched from the server are written by AddToDBTask on a background
 * thread. The two static queries read them back, and they use isNewsEntryOfTheDay to keep regular
 * entries apart from day entries stored in the same table. Tags are SubscriptionsTags rows that
 * point to their news row by foreign key and are loaded eagerly with it. Callback lets a caller
 * receive the regular list and the day list through separate calls.
 */
package com.evvavel.noimd.models;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NewsEntryRow implements Parcelable {

    /**
     * Primary key, read from JSON "id_news". Because it is the id, createOrUpdate replaces a
     * stored row that has the same value instead of adding a second one.
     */
    @SerializedName("id_news")
    @DatabaseField(id = true)
    private long identifier;

    @DatabaseField
    private String headline;

    @DatabaseField
    private String resume;

    /**
     * Kept as the raw string the server sends under "datetime"; nothing here parses it.
     */
    @SerializedName("datetime")
    @DatabaseField
    private String date;

    @Expose
    @DatabaseField
    private int categoryId;

    @SerializedName("cat_title")
    @DatabaseField
    private String categoryTitle;

    @SerializedName("image_url")
    @DatabaseField
    private String imageUrl;

    @SerializedName("has_video")
    @DatabaseField
    private boolean hasVideo;

    @DatabaseField
    private String url;

    /**
     * Eagerly loaded, so each row a query returns already has its tag rows filled in through their
     * foreign key.
     */
    @ForeignCollectionField(eager = true)
    private Collection<SubscriptionsTags> tags;

    /**
     * No JSON name is given for this field. AddToDBTask sets it for the day list, and both queries
     * filter on it to tell the two lists apart within one table.
     */
    @DatabaseField
    private boolean isNewsEntryOfTheDay;

	public NewsEntryRow() { }

    /**
     * Copies every column field but not tags, so the copy handed to the DAO carries no tag
     * collection.
     */
    public NewsEntryRow(NewsEntryRow row) {
        this.identifier = row.identifier;
        this.headline = row.headline;
        this.resume = row.resume;
        this.date = row.date;
        this.categoryId = row.categoryId;
        this.categoryTitle = row.categoryTitle;
        this.imageUrl = row.imageUrl;
        this.hasVideo = row.hasVideo;
        this.url = row.url;
        this.isNewsEntryOfTheDay = row.isNewsEntryOfTheDay;
    }

    /**
     * Returns the latest rows, newest identifier first. With no category it takes up to 20 rows of
     * any kind, day entries included. With a category it takes up to 50 rows of that category and
     * leaves day entries out. A SQLException while preparing the query is printed, and an empty
     * list comes back in that case too.
     */
    public static ArrayList<NewsEntryRow> getNewsFromDB(RuntimeExceptionDao<NewsEntryRow, Integer> dao, Category category) {
        ArrayList<NewsEntryRow> newsEntryRows = new ArrayList<>();
        QueryBuilder<NewsEntryRow, Integer> builder = dao.queryBuilder();
        if (category == null) {
            try {
                builder.orderBy("identifier", false).limit(20L);
                Collection<NewsEntryRow> rows = dao.query(builder.prepare());
                newsEntryRows.addAll(rows);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            try {
                builder.orderBy("identifier", false).limit(50L)
                        .where()
                        .eq("isNewsEntryOfTheDay", false)
                        .and()
                        .eq("categoryId", category.getIdentifier());
                Collection<NewsEntryRow> rows = dao.query(builder.prepare());
                newsEntryRows.addAll(rows);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return newsEntryRows;
    }

    /**
     * With no category it returns up to 10 flagged day entries, newest first. With a category it
     * returns at most one flagged entry of that category, with no ordering, so if several match
     * the database decides which one. On a SQLException the list is empty, as in getNewsFromDB.
     */
    public static ArrayList<NewsEntryRow> getNewsOfTheDayFromDB(RuntimeExceptionDao<NewsEntryRow, Integer> dao, Category category) {
        ArrayList<NewsEntryRow> newsOfTheDay = new ArrayList<>();
        QueryBuilder<NewsEntryRow, Integer> builder = dao.queryBuilder();
        if (category == null) {
            try {
                builder.orderBy("identifier", false)
                        .limit(10L)
                        .where()
                        .eq("isNewsEntryOfTheDay", true);
                Collection<NewsEntryRow> data = dao.query(builder.prepare());
                newsOfTheDay.addAll(data);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            try {
                builder.limit(1L).where()
                        .eq("isNewsEntryOfTheDay", true)
                        .and()
                        .eq("categoryId", category.getIdentifier());
                Collection<NewsEntryRow> data = dao.query(builder.prepare());
                newsOfTheDay.addAll(data);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return newsOfTheDay;
    }

    public Collection<SubscriptionsTags> getTags() { return tags; }

    public void setTags(Collection<SubscriptionsTags> tags) { this.tags = tags; }

    public boolean getIsNewsEntryOfTheDay() { return isNewsEntryOfTheDay; }

    public void setIsNewsEntryOfTheDay(boolean isNewsEntryOfTheDay) { this.isNewsEntryOfTheDay = isNewsEntryOfTheDay; }

    public long getIdentifier() { return identifier; }

    public void setIdentifier(long identifier) { this.identifier = identifier; }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getResume() {
        return resume;
    }

    public void setResume(String resume) {
        this.resume = resume;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public void setCategoryTitle(String categoryTitle) {
        this.categoryTitle = categoryTitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean hasVideo() {
        return hasVideo;
    }

    public String getUrl() { return url; }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nine fields in a fixed order, which the Parcel constructor must read back in the same
     * order. Tags and isNewsEntryOfTheDay are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.identifier);
        dest.writeString(this.headline);
        dest.writeString(this.resume);
        dest.writeString(this.date);
        dest.writeInt(this.categoryId);
        dest.writeString(this.categoryTitle);
        dest.writeString(this.imageUrl);
        // The boolean travels as one byte, 1 or 0, and is read back as true for any non-zero byte.
        dest.writeByte(hasVideo ? (byte) 1 : (byte) 0);
        dest.writeString(this.url);
    }

    /**
     * Rows rebuilt here always have isNewsEntryOfTheDay false and tags null, whatever the
     * parcelled row had.
     */
    protected NewsEntryRow(Parcel in) {
        this.identifier = in.readLong();
        this.headline = in.readString();
        this.resume = in.readString();
        this.date = in.readString();
        this.categoryId = in.readInt();
        this.categoryTitle = in.readString();
        this.imageUrl = in.readString();
        this.hasVideo = in.readByte() != 0;
        this.url = in.readString();
    }

    public static final Parcelable.Creator<NewsEntryRow> CREATOR = new Parcelable.Creator<NewsEntryRow>() {
        public NewsEntryRow createFromParcel(Parcel source) {
            return new NewsEntryRow(source);
        }

        public NewsEntryRow[] newArray(int size) {
            return new NewsEntryRow[size];
        }
    };

    /**
     * Stores both lists off the main thread. The caller starts it with execute and gets no result
     * back, since doInBackground returns null.
     */
    public static class AddToDBTask extends AsyncTask<Void, Void, Void>  {

        List<NewsEntryRow> newsEntryRows;
        List<NewsEntryRow> newsOfTheDay;
        Activity activity;
        RuntimeExceptionDao<NewsEntryRow, Integer> dao;

        public AddToDBTask(Activity activity, List<NewsEntryRow> newsEntryRows, List<NewsEntryRow> newsOfTheDay, RuntimeExceptionDao<NewsEntryRow, Integer> dao) {
            this.newsEntryRows = newsEntryRows;
            this.newsOfTheDay = newsOfTheDay;
            this.activity = activity;
            this.dao = dao;
        }

        /**
         * Regular rows are written first and day rows second, so a row that is in both lists ends
         * up stored as a day entry. An exception on any write skips the remaining writes, and rows
         * already written stay stored.
         */
        @Override
        public Void doInBackground(Void... params) {
            try {
                for (NewsEntryRow row: newsEntryRows) {
                    NewsEntryRow rowCopy = new NewsEntryRow(row);
                    dao.createOrUpdate(rowCopy);
                }
                for (NewsEntryRow row: newsOfTheDay) {
                    // This sets the flag on the caller's own object too, not just on the stored
                    // copy.
                    row.setIsNewsEntryOfTheDay(true);
                    NewsEntryRow rowCopy = new NewsEntryRow(row);
                    dao.createOrUpdate(rowCopy);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public interface Callback {
        public void onNewsReceived(ArrayList<NewsEntryRow> newsEntryRows);
        public void onNewsOfTheDayReceived(ArrayList<NewsEntryRow> newsOfTheDay);
    }

    /**
     * A tag row linked to its news row by foreign key; the parent's eager tags collection is
     * filled from these rows.
     */
    public static class SubscriptionsTags implements Parcelable {

        /**
         * Primary key from JSON "id_tag". Storing the same tag id again replaces the earlier row,
         * whichever news row it pointed to.
         */
        @SerializedName("id_tag")
        @DatabaseField(id = true)
        protected int tagId;

        /**
         * Foreign key to the owning news row; auto-refresh loads the parent's columns whenever a
         * tag is read.
         */
        @DatabaseField(foreign = true, foreignAutoRefresh = true)
        private NewsEntryRow newsEntryRow;

        @DatabaseField
        protected String title;

        @DatabaseField
        protected String url;

        public SubscriptionsTags() {
        }

        public NewsEntryRow getNewsEntryRow() { return newsEntryRow; }

        public void setNewsEntryRow(NewsEntryRow newsEntryRow) { this.newsEntryRow = newsEntryRow; }

        public int getTagId() { return tagId; }

        public void setTagId(int tagId) { this.tagId = tagId; }

        public String getTitle() { return title; }

        public void setTitle(String title) { this.title = title; }

        public String getUrl() { return url; }

        public void setUrl(String url) { this.url = url; }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Only title and url travel, so tagId and the parent link come back as 0 and null.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.title);
            dest.writeString(this.url);
        }

        protected SubscriptionsTags(Parcel in) {
            this.title = in.readString();
            this.url = in.readString();
        }

        public static final Creator<SubscriptionsTags> CREATOR = new Creator<SubscriptionsTags>() {
            public SubscriptionsTags createFromParcel(Parcel source) {
                return new SubscriptionsTags(source);
            }

            public SubscriptionsTags[] newArray(int size) {
                return new SubscriptionsTags[size];
            }
        };
    }
}
