package com.evvavel.noimd.models;

/**
 * Reply to a comment vote: the comment's counts after the vote. Strings, so they go straight into the
 * comment and its TextViews.
 */
public class VoteCommentResponse extends ResponseModel {
    private String likes;
    private String dislikes;

    public String getLikes() {
        return likes;
    }

    public String getDislikes() {
        return dislikes;
    }
}
