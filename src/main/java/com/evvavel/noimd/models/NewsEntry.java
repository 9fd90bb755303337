/*
 * Models one full article that Gson fills from the article request, ORMLite stores in tables, and
 * components pass to each other as a Parcelable. Comments, gallery items, tags, similar articles
 * and the video each go in their own table. Each of those rows points back to its article through
 * a foreign newsEntry column, and the eager collections are refilled from those rows when an
 * article is read. loadNewsEntry fetches an article by the row's identifier, hands it to the
 * listener and saves it with AddToDBNewsEntryTask; on failure it hands over the stored copy
 * instead. The save task links each child to its article before writing it and writes the article
 * last.
 */
package com.evvavel.noimd.models;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.evvavel.noimd.db.NewsEntryDBHelper;
import com.evvavel.noimd.utils.ApiManager;
import com.evvavel.noimd.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * News entry model. Serialized via RuntimeExceptionDao
 */
public class NewsEntry implements Parcelable {


    /**
     * Primary key, from id_news; child rows store this value in their newsEntry column.
     */
    @SerializedName("id_news")
    @DatabaseField(id = true)
    private long newsId;

    @DatabaseField
    private String headline;

    @SerializedName("datetime")
    @DatabaseField
    private String date;

    @DatabaseField
    private String text;

    @SerializedName("image_url")
    @DatabaseField
    private String imageUrl;

    @SerializedName("image_source")
    @DatabaseField
    private String imageSource;

    /**
     * Only the video's _id is stored in this table; foreignAutoRefresh loads the rest of the
     * VideoEntry when the article is read.
     */
    @SerializedName("video")
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private VideoEntry videoEntry;

    /**
     * When the article is read from the database, eager = true fills this from rows whose
     * newsEntry column holds this newsId. After parsing, it holds whatever the reply carried.
     */
    @ForeignCollectionField(eager = true)
    private Collection<Comment> comments;

    @ForeignCollectionField(eager = true)
    private Collection<GalleryModel> gallery;

    @ForeignCollectionField(eager = true)
    @SerializedName("similar")
    private Collection<SimilarNewsEntry> similarNews;

    /**
     * getTagsNames iterates this without a null check, so it must be set before that call.
     */
    @SerializedName("tags")
    @ForeignCollectionField(eager = true)
    private Collection<Tags> tags;

    @DatabaseField
    private String author;

    @DatabaseField
    private String source;


    @DatabaseField
    private long views;

    @DatabaseField
    private int categoryId;

    @SerializedName("cat_title")
    @DatabaseField
    private String categoryTitle;

    /**
     * Returns a new empty list when gallery is null, so loops such as the save task's need no
     * check. Adding to that returned list changes nothing on the entry.
     */
    public Collection<GalleryModel> getGallery() {
        return gallery == null ? new ArrayList<GalleryModel>() : gallery;
    }


    public Collection<Tags> getTags() {
        return tags;
    }

    /**
     * Collects tag titles in the collection's order. It throws NullPointerException when tags is
     * null, as in an entry rebuilt from a Parcel, which does not carry tags.
     */
    public List<String> getTagsNames() {
        List<String> tagsNames = new ArrayList<>();
        for (Tags tag : getTags()) {
            tagsNames.add(tag.getTitle());
        }
        return tagsNames;
    }

    public long getViews() {
        return views;
    }

    public void setViews(long views) {
        this.views = views;
    }

    public void setTags(Collection<Tags> tags) {
        this.tags = tags;
    }

    public void setGallery(Collection<GalleryModel> gallery) {
        this.gallery = gallery;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public boolean hasVideo() {
        return videoEntry != null;
    }

    /**
     * Checks the field itself, so a null and an empty collection both give false.
     */
    public boolean hasGallery() {
        return !(gallery == null || gallery.size() == 0);
    }

    public long getNewsId() {
        return newsId;
    }


    public String getHeadline() {
        return headline;
    }


    public String getDate() {
        return date;
    }


    public String getText() {
        return text;
    }


    public String getImageUrl() {
        return imageUrl;
    }


    public String getImageSource() {
        return imageSource;
    }


    public VideoEntry getVideoEntry() {
        return videoEntry;
    }


    public Collection<SimilarNewsEntry> getSimilarNews() {
        return similarNews;
    }


    public String getAuthor() {
        return author;
    }


    public String getSource() {
        return source;
    }


    public int getCategoryId() {
        return categoryId;
    }


    public String getCategoryTitle() {
        return categoryTitle;
    }


    public Collection<Comment> getComments() {
        return comments;
    }


    /**
     * ORMLite builds each row read from the database through this no-argument constructor.
     */
    public NewsEntry() {


    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in NewsEntry(Parcel) field for field, or every
     * later value shifts. writeValue tags each value with its type and accepts null, which
     * readValue relies on to rebuild it. Tags are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(newsId);
        dest.writeString(headline);
        dest.writeString(date);
        dest.writeString(text);
        dest.writeString(imageUrl);
        dest.writeString(imageSource);
        dest.writeValue(videoEntry);
        dest.writeString(author);
        dest.writeString(source);
        dest.writeLong(views);
        dest.writeInt(categoryId);
        dest.writeString(categoryTitle);
        dest.writeValue(similarNews);
        dest.writeValue(comments);
        dest.writeValue(gallery);
    }

    protected NewsEntry(Parcel in) {
        newsId = in.readLong();
        headline = in.readString();
        date = in.readString();
        text = in.readString();
        imageUrl = in.readString();
        imageSource = in.readString();
        // Uses VideoEntry's class loader so readValue can find its CREATOR.
        videoEntry = (VideoEntry) in.readValue(VideoEntry.class.getClassLoader());
        author = in.readString();
        source = in.readString();
        views = in.readLong();
        categoryId = in.readInt();
        categoryTitle = in.readString();
        // The app's loader, which knows the model classes inside the collections.
        similarNews = (Collection) in.readValue(NewsEntry.class.getClassLoader());
        comments = (Collection) in.readValue(NewsEntry.class.getClassLoader());
        gallery = (Collection) in.readValue(NewsEntry.class.getClassLoader());

    }

    /**
     * Android looks up this static field to rebuild entries from a Parcel.
     */
    public static final Parcelable.Creator<NewsEntry> CREATOR = new Parcelable.Creator<NewsEntry>() {
        @Override
        public NewsEntry createFromParcel(Parcel in) {
            return new NewsEntry(in);
        }

        @Override
        public NewsEntry[] newArray(int size) {
            return new NewsEntry[size];
        }
    };

    /**
     * The save task and the listener start together, so the listener can receive the entry before
     * it is stored. On failure, queryForId returns null when no copy is stored, and the listener
     * then receives null.
     */
    public static void loadNewsEntry(final Activity activity, final NewsEntryRow newsEntryRow, final OnNewsReceivedListener callback) {

        final String language = Utils.getLanguage(activity);

        ApiManager.noi().newsEntry(language, String.valueOf(newsEntryRow.getIdentifier()), new Callback<NewsEntry>() {
            @Override
            public void success(NewsEntry newsEntry, Response response) {

                // The task sets each child's newsEntry on this same object, which the listener
                // also holds.
                new AddToDBNewsEntryTask(activity, newsEntry).execute();
                callback.onNewsReceived(newsEntry);


            }


            @Override
            public void failure(RetrofitError error) {
                // Falls back to the locally stored copy
                NewsEntry newsEntry = NewsEntryDBHelper.getHelper(activity).getRuntimeNewsEntryDao()
                        .queryForId((int) newsEntryRow.getIdentifier());
                callback.onNewsReceived(newsEntry);

            }

        });
    }

    /**
     * Writes one fetched article and its children in the background. A null entry writes nothing.
     */
    public static class AddToDBNewsEntryTask extends AsyncTask<Void, Void, Void> {
        NewsEntryDBHelper newsEntryDBHelper;
        Activity activity;
        NewsEntry newsEntry;

        public AddToDBNewsEntryTask(Activity activity, NewsEntry newsEntry) {
            this.activity = activity;
            this.newsEntry = newsEntry;
            newsEntryDBHelper = NewsEntryDBHelper.getHelper(activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (newsEntry != null) {
                // comments has no null check here, so the entry must carry a comment collection.
                for (Comment comment : newsEntry.getComments()) {
                    // Each child gets its article before being written, so its foreign column
                    // stores this newsId.
                    comment.setNewsEntry(newsEntry);
                    newsEntryDBHelper.getRuntimeCommentDao().createOrUpdate(comment);
                }
                for (GalleryModel gallery : newsEntry.getGallery()) {
                    gallery.setNewsEntry(newsEntry);
                    newsEntryDBHelper.getRuntimeGalleryDao().createOrUpdate(gallery);
                }
                // The video is written before the article so that its generated _id exists when
                // the article's video column is stored.
                if (newsEntry.getVideoEntry() != null) {
                    newsEntry.getVideoEntry().setNewsEntry(newsEntry);
                    newsEntryDBHelper.getRuntimeVideoDao().createOrUpdate(newsEntry.getVideoEntry());
                }
                if (newsEntry.getSimilarNews() != null) {
                    for (SimilarNewsEntry similarNewsEntry : newsEntry.getSimilarNews()) {
                        similarNewsEntry.setNewsEntry(newsEntry);
                        newsEntryDBHelper.getRuntimeSimilarNewsDao().createOrUpdate(similarNewsEntry);
                    }
                }

                if (newsEntry.getTags() != null) {
                    // Tag rows are keyed on id_tag alone, so a tag found on several articles is
                    // one row, linked to whichever article was saved last. Similar articles, keyed
                    // on id_news, behave the same way.
                    for (NewsEntry.Tags tag : newsEntry.getTags()) {
                        tag.setNewsEntry(newsEntry);
                        newsEntryDBHelper.getRuntimeTagsDao().createOrUpdate(tag);
                    }
                }

                // Written last, after every child row.
                newsEntryDBHelper.getRuntimeNewsEntryDao().createOrUpdate(newsEntry);
            }
            return null;
        }
    }


    /**
     * Keyed by a hash of thumbGalleryUrl. useGetSet makes ORMLite read the id through getId, and
     * setId keeps the stored value (ORMLite sets it before the thumb URL when it reads a row). For
     * example, thumb URL "a" gives id 97. Two items with the same thumb URL share one row.
     * thumbGalleryUrl must be non-null whenever the id is read.
     */
    public static class GalleryModel implements Parcelable {
        @DatabaseField(id = true, useGetSet = true)
        private int id;

        @DatabaseField(foreign = true, foreignAutoRefresh = true)
        private NewsEntry newsEntry;

        @SerializedName("thumb")
        @DatabaseField
        private String thumbGalleryUrl;

        @SerializedName("image")
        @DatabaseField
        private String galleryUrl;


        public GalleryModel() {

        }

        public void setThumbGalleryUrl(String thumbGalleryUrl) {
            this.thumbGalleryUrl = thumbGalleryUrl;
        }

        public int getId() {
            return thumbGalleryUrl.hashCode();
        }

        public void setId(int id) {
            this.id = id;
        }

        public NewsEntry getNewsEntry() {
            return newsEntry;
        }

        public void setNewsEntry(NewsEntry newsEntry) {
            this.newsEntry = newsEntry;
        }

        public String getThumbGalleryUrl() {
            return thumbGalleryUrl;
        }

        public String getGalleryUrl() {
            return galleryUrl;
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the two URLs are carried. The id needs none, since getId rebuilds it from the
            // thumb URL, and newsEntry is left out.
            dest.writeString(thumbGalleryUrl);
            dest.writeString(galleryUrl);
        }

        protected GalleryModel(Parcel in) {
            thumbGalleryUrl = in.readString();
            galleryUrl = in.readString();
        }

        public static final Parcelable.Creator<GalleryModel> CREATOR = new Parcelable.Creator<GalleryModel>() {
            @Override
            public GalleryModel createFromParcel(Parcel in) {
                return new GalleryModel(in);
            }

            @Override
            public GalleryModel[] newArray(int size) {
                return new GalleryModel[size];
            }
        };

    }


    /**
     * Tag attached to an article, keyed by id_tag. Its parcel carries id, title and url in that
     * order; newsEntry is left out, so a rebuilt tag has none.
     */
    public static class Tags implements Parcelable {
        @DatabaseField(id = true)
        @SerializedName("id_tag")
        protected int id;

        @DatabaseField(foreign = true, foreignAutoRefresh = true)
        private NewsEntry newsEntry;

        @DatabaseField
        protected String title;

        @DatabaseField
        protected String url;

        public Tags() {

        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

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

        public NewsEntry getNewsEntry() {
            return newsEntry;
        }

        public void setNewsEntry(NewsEntry newsEntry) {
            this.newsEntry = newsEntry;
        }

        protected Tags(Parcel in) {
            id = in.readInt();
            title = in.readString();
            url = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(title);
            dest.writeString(url);

        }

        public static final Parcelable.Creator<Tags> CREATOR = new Parcelable.Creator<Tags>() {
            @Override
            public Tags createFromParcel(Parcel in) {
                return new Tags(in);
            }

            @Override
            public Tags[] newArray(int size) {
                return new Tags[size];
            }
        };
    }


    /**
     * Link to a related article, keyed by that article's id_news. Its parcel carries id, headline,
     * url and imageUrl in the order SimilarNewsEntry(Parcel) reads them, without newsEntry.
     */
    public static class SimilarNewsEntry implements Parcelable {
        @DatabaseField(id = true)
        @SerializedName("id_news")
        private int id;

        @DatabaseField(foreign = true, foreignAutoRefresh = true)
        private NewsEntry newsEntry;

        @DatabaseField
        private String headline;

        @DatabaseField
        private String url;

        @DatabaseField
        @SerializedName("image_url")
        private String imageUrl;


        public SimilarNewsEntry() {

        }

        public void setId(int id) {
            this.id = id;
        }

        public void setHeadline(String headline) {
            this.headline = headline;
        }

        public int getId() {
            return id;
        }

        public NewsEntry getNewsEntry() {
            return newsEntry;
        }

        public void setNewsEntry(NewsEntry newsEntry) {
            this.newsEntry = newsEntry;
        }

        public String getHeadline() {
            return headline;
        }

        public String getUrl() {
            return url;
        }

        public String getImageUrl() {
            return imageUrl;
        }


        protected SimilarNewsEntry(Parcel in) {
            id = in.readInt();
            headline = in.readString();
            url = in.readString();
            imageUrl = in.readString();
        }

        public static final Parcelable.Creator<SimilarNewsEntry> CREATOR = new Parcelable.Creator<SimilarNewsEntry>() {
            @Override
            public SimilarNewsEntry createFromParcel(Parcel in) {
                return new SimilarNewsEntry(in);
            }

            @Override
            public SimilarNewsEntry[] newArray(int size) {
                return new SimilarNewsEntry[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(headline);
            dest.writeString(url);
            dest.writeString(imageUrl);

        }
    }

    /**
     * Video attached to an article. Unlike the other children, its key _id is generated by the
     * database on first insert. videoId, from the reply's id key, is a separate value.
     */
    public static class VideoEntry implements Parcelable {
        @DatabaseField(generatedId = true)
        private int _id;

        @DatabaseField(foreign = true, foreignAutoRefresh = true)
        private NewsEntry newsEntry;

        @SerializedName("cover")
        @DatabaseField
        private String videoThumbnail;

        @DatabaseField
        @SerializedName("url")
        private String videoUrl;

        @SerializedName("id")
        @DatabaseField
        private String videoId;

        @DatabaseField
        private String source;


        public int get_id() {
            return _id;
        }

        public void set_id(int _id) {
            this._id = _id;
        }

        public VideoEntry() {
        }

        public void setVideoThumbnail(String videoThumbnail) {
            this.videoThumbnail = videoThumbnail;
        }

        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        protected VideoEntry(Parcel in) {
            videoThumbnail = in.readString();
            videoUrl = in.readString();
            videoId = in.readString();
            source = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * _id and newsEntry are not carried, so a rebuilt video has _id 0 and no article.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(videoThumbnail);
            dest.writeString(videoUrl);
            dest.writeString(videoId);
            dest.writeString(source);
        }

        public static final Parcelable.Creator<VideoEntry> CREATOR = new Parcelable.Creator<VideoEntry>() {
            @Override
            public VideoEntry createFromParcel(Parcel in) {
                return new VideoEntry(in);
            }

            @Override
            public VideoEntry[] newArray(int size) {
                return new VideoEntry[size];
            }
        };

        public NewsEntry getNewsEntry() {
            return newsEntry;
        }

        public void setNewsEntry(NewsEntry newsEntry) {
            this.newsEntry = newsEntry;
        }

        public String getVideoThumbnail() {
            return videoThumbnail;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public String getVideoId() {
            return videoId;
        }

        public void setVideoId(String videoId) {
            this.videoId = videoId;
        }
    }

    /**
     * Receives an article from the server or the database, or null when the request failed and no
     * copy was stored.
     */
    public interface OnNewsReceivedListener {
        void onNewsReceived(NewsEntry newsEntry);
    }
}
