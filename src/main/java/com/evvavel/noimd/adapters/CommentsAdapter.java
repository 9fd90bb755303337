/*
 * Shows a list of comments, each row with an avatar, an HTML-formatted header and body, like and
 * dislike counts, and reply and vote buttons. Rows are recycled through a view holder stored as
 * the row's tag. A reply gets an extra line naming its parent comment, which is found by scanning
 * the same list for its id. Vote buttons send a rating request and, on success, write the new
 * counts into the comment and redraw. Reply clicks go to the ReplyCommentCallBack given at
 * construction.
 */
package com.evvavel.noimd.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.evvavel.noimd.R;
import com.evvavel.noimd.models.Comment;
import com.evvavel.noimd.models.VoteCommentResponse;
import com.evvavel.noimd.utils.ApiManager;
import com.evvavel.noimd.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CommentsAdapter extends BaseAdapter {

    private List<Comment> comments;
    private Activity activity;
    private LayoutInflater inflater;
    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    private ImageLoadingListener animateFirstListener;
    private ReplyCommentCallBack replyCommentCallBack;
    private int fontSize;
    private boolean imageShown;

    public CommentsAdapter(List<Comment> comments, Activity activity, ReplyCommentCallBack replyCallBack) {
        this.comments = comments;
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Avatars are cached on disk but not in memory, and the placeholder shows both while
        // loading and after a failed load.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .showImageOnFail(R.drawable.avatar_placeholder)
                .showImageOnLoading(R.drawable.avatar_placeholder)
                .build();

        imageLoader = ImageLoader.getInstance();
        animateFirstListener = new Utils.AnimateDisplayListener();

        // Text size comes from the private preferences file, 12 when no "font_size" has been
        // stored; getView applies it in sp.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("com.evvavel.noimd", Context.MODE_PRIVATE);
        fontSize = sharedPreferences.getInt("font_size", 12);
        // Read once here, so a change to the image setting only affects adapters created after it.
        imageShown = Utils.imageShown(activity);
        replyCommentCallBack = replyCallBack;

    }

    /**
     * Only stores the value; nothing is notified here, so it takes effect on rows bound by later
     * getView calls.
     */
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int i) {
        return comments.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View v = convertView;
        RowHolder holder;
        if (v == null) {
            v = inflater.inflate(R.layout.comment_row, viewGroup, false);
            holder = new RowHolder();

            holder.image = (ImageView) v.findViewById(R.id.avatar);
            holder.body = (TextView) v.findViewById(R.id.body);
            holder.downVote = (ImageButton) v.findViewById(R.id.down_vote);
            holder.upVote = (ImageButton) v.findViewById(R.id.up_vote);
            holder.reply = (ImageButton) v.findViewById(R.id.reply);
            holder.likes = (TextView) v.findViewById(R.id.likes);
            holder.dislikes = (TextView) v.findViewById(R.id.dislikes);
            v.setTag(holder);
        } else {
            holder = (RowHolder) v.getTag();

        }

        // Set on every bind, not just on inflate, so recycled rows pick up a changed font size.
        holder.body.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        // The shared loader is initialised lazily on first bind if nothing has done it yet;
        // displayImage needs an initialised loader.
        if (!imageLoader.isInited()) {
            imageLoader.init(Utils.initImageLoader(activity));
        }

        final Comment comment = comments.get(position);


        if (imageShown) {
            imageLoader.displayImage(comment.getAvatarUrl(), holder.image, options, animateFirstListener);
        } else {
            holder.image.setImageResource(R.drawable.avatar_placeholder);
        }

        String text;

        // A reply id of 0 means the comment answers no one. Otherwise the list is scanned for the
        // parent, so each reply row costs a pass over all comments.
        if (comment.getReplyCommentId() != 0) {
            Comment parentComment = new Comment();
            for (Comment listedComment : comments) {
                if (listedComment.getCommentId() == comment.getReplyCommentId()) {
                    parentComment = listedComment;
                    break;
                }
            }
            // If no listed comment has the reply id, parentComment stays the freshly built
            // Comment, and a null comment number there sends the row down the plain template.
            if (parentComment.getCommentNumber() == null) {
                text = addCommentText(comment);
            } else {
                text = addCommentTextWithReply(comment, parentComment);
            }
        } else {
            text = addCommentText(comment);
        }

        holder.body.setText(Html.fromHtml(text));
        holder.likes.setText(comment.getLikes());
        holder.dislikes.setText(comment.getDislikes());

        // Listeners are set on every bind, replacing those left from the comment the recycled row
        // showed before.
        holder.reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replyCommentCallBack.replyComment(comment.getCommentId());

            }
        });


        holder.upVote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A comment id of 0 gets an alert instead of a vote request. Otherwise 1 is sent
                // for an up vote and 0 for a down vote.
                if (comment.getCommentId() != 0) {
                    vote(comment, 1);
                } else {
                    Crouton.makeText(activity, activity.getString(R.string.you_cant_vote_your_comment), Style.ALERT).show();
                }
            }
        });

        holder.downVote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (comment.getCommentId() != 0) {
                    vote(comment, 0);
                } else {
                    Crouton.makeText(activity, activity.getString(R.string.you_cant_vote_your_comment), Style.ALERT).show();
                }
            }
        });

        return v;
    }


    /**
     * Users who are not authorised get an alert and no request. On success the returned counts
     * overwrite those in the same Comment object the list holds, and notifyDataSetChanged redraws
     * the row. Any failure shows the connection alert. The language code sent is always "ru".
     */
    private void vote(final Comment comment, int vote) {
        if (Utils.isAuthorized(activity)) {
            ApiManager.noi().setRatingToComment("ru", "" + comment.getCommentId(), Utils.userName(activity), vote, new Callback<VoteCommentResponse>() {
                @Override
                public void success(VoteCommentResponse responseModel, Response response) {

                    comment.setLikes(responseModel.getLikes());
                    comment.setDislikes(responseModel.getDislikes());
                    notifyDataSetChanged();
                }

                @Override
                public void failure(RetrofitError error) {
                    Crouton.makeText(activity, activity.getString(R.string.check_your_internet_connection), Style.ALERT).show();
                }
            });
        } else {
            Crouton.makeText(activity, activity.getString(R.string.first_you_need_to_authorize), Style.ALERT).show();
        }
    }


    /**
     * Appends to the held list itself, so the caller's list grows too, then notifies for a redraw.
     */
    public void addComment(Comment c) {
        comments.add(c);
        notifyDataSetChanged();
    }

    /**
     * Arguments fill the seven placeholders in order. For example, comment 7 answering comment 3
     * by user A gives a grey "7. ", the bold name and the grey date, then a bold line of the
     * response_to string followed by "3. A", then the text.
     */
    private String addCommentTextWithReply(Comment comment, Comment parentComment) {
        String textTemplateWithParentComment = "<font color=\"#929292\">%s. </font><b>%s</b>&nbsp; &nbsp; <font color=\"#929292\">%s</font><br/><b>%s%s. %s</b> <br/>%s";
        return String.format(textTemplateWithParentComment, comment.getCommentNumber(), comment.getUsername(), comment.getDate(),
                activity.getString(R.string.response_to), parentComment.getCommentNumber(), parentComment.getUsername(), comment.getText());
    }

    private String addCommentText(Comment comment) {
        String textTemplate = "<font color=\"#929292\">%s. </font><b>%s</b>&nbsp; &nbsp; <font color=\"#929292\">%s</font><br/>%s";
        return String.format(textTemplate, comment.getCommentNumber(), comment.getUsername(), comment.getDate(), comment.getText());
    }

    private static class RowHolder {
        public ImageView image;
        public TextView body;
        public ImageButton downVote;
        public ImageButton upVote;
        public ImageButton reply;
        public TextView likes;
        public TextView dislikes;
    }

   public interface ReplyCommentCallBack {
        public void replyComment(long id);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Comment> getComments() {
        return comments;
    }
}
