/*
 * One comment model serves three formats. Gson fills it from the API using the @SerializedName
 * keys, and fields without an annotation are read under their own names. ORMLite stores it through
 * the @DatabaseField columns. Parcelable carries it between components, using every field except
 * the newsEntry link. A comment rebuilt from a Parcel therefore has no owning entry until
 * setNewsEntry is called again.
 */
package com.evvavel.noimd.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

/**
 * A comment of a news entry, read by Gson from the entry's "comments" and stored in newsentry.db.
 * Keyed by id_comment. A comment written on this device has id 0 until the entry is read again.
 */
public class Comment implements Parcelable {

    /**
     * This is the primary key column, so two stored comments cannot share an id. It has no setter:
     * only Gson, ORMLite and the Parcel constructor assign it.
     */
    @SerializedName("id_comment")
    @DatabaseField(id = true)
    private long commentId;

    /**
     * The comment this one answers; 0 means none.
     */
    @SerializedName("id_reply")
    @DatabaseField
    private long replyCommentId;

    /**
     * Set before saving, so NewsEntry's eager comments collection finds this row.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private NewsEntry newsEntry;

    @SerializedName("nr_comment")
    @DatabaseField
    private String commentNumber;

    @SerializedName("name")
    @DatabaseField
    private String username;

    /**
     * The date is kept as the API's text; nothing in this class parses it.
     */
    @DatabaseField
    private String date;

    @DatabaseField
    private String text;

    @SerializedName("avatar_url")
    @DatabaseField
    private String avatarUrl;

    /**
     * Counts kept as text, since they go straight into TextViews.
     */
    @DatabaseField
    private String likes;

    @DatabaseField
    private String dislikes;

    /**
     * ORMLite needs a no-argument constructor to build instances from rows.
     */
    public Comment() {
    }

    public long getCommentId() {
        return commentId;
    }

    public long getReplyCommentId() {
        return replyCommentId;
    }

    public void setReplyCommentId(long replyCommentId) {
        this.replyCommentId = replyCommentId;
    }

    /**
     * There is no getter; the link exists only for the foreign column and has to be set before
     * saving.
     */
    public void setNewsEntry(NewsEntry newsEntry) {
        this.newsEntry = newsEntry;
    }

    public String getCommentNumber() {
        return commentNumber;
    }

    public void setCommentNumber(String commentNumber) {
        this.commentNumber = commentNumber;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getLikes() {
        return likes;
    }

    public void setLikes(String likes) {
        this.likes = likes;
    }

    public String getDislikes() {
        return dislikes;
    }

    public void setDislikes(String dislikes) {
        this.dislikes = dislikes;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the Parcel, so 0.
        return 0;
    }

    /**
     * Order must match Comment(Parcel). newsEntry is not parcelled.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(commentId);
        dest.writeLong(replyCommentId);
        dest.writeString(commentNumber);
        dest.writeString(username);
        dest.writeString(date);
        dest.writeString(text);
        dest.writeString(avatarUrl);
        dest.writeString(likes);
        dest.writeString(dislikes);
    }

    /**
     * Reads the fields in writeToParcel's order; newsEntry stays null.
     */
    protected Comment(Parcel in) {
        commentId = in.readLong();
        replyCommentId = in.readLong();
        commentNumber = in.readString();
        username = in.readString();
        date = in.readString();
        text = in.readString();
        avatarUrl = in.readString();
        likes = in.readString();
        dislikes = in.readString();
    }

    /**
     * The Parcelable contract requires this exact field name so that Parcel readers can rebuild
     * single comments and arrays of them.
     */
    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
}
