/*
 * Holds the reply to adding a comment: the new comment's id and number, read from id_comment and
 * nr_comment, plus its date.
 */
package com.evvavel.noimd.models;

import com.google.gson.annotations.SerializedName;

public class AddCommentResponse extends ResponseModel {


    @SerializedName("id_comment")
    private int idComment;

    @SerializedName("nr_comment")
    private int nrComment;

    private String date;

    public int getIdComment() {
        return idComment;
    }

    public int getNrComment() {
        return nrComment;
    }


    public String getDate() {
        return date;
    }
}
