/*
 * Shows one news entry, with its image, headline, date and category, above its comments, and posts
 * new comments or replies to the server. onAttach prepares the image loader and the activity
 * callback. onCreateView finds the input views. onViewCreated adds the header rows once and loads
 * the "news_entry" argument into a CommentsAdapter. onActivityCreated hides the name field for
 * authorized users and dims the screen while the keyboard is up. The send button calls
 * sendCommentWithUser, which can also subscribe to the entry, or sendCommentNoUser with the typed
 * name. On success, the new comment is appended locally. replyCommentId carries the target of the
 * next post between the adapter's reply callback and the send methods.
 */
package com.evvavel.noimd.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.evvavel.noimd.R;
import com.evvavel.noimd.adapters.CommentsAdapter;
import com.evvavel.noimd.db.NewsEntryRowCommentsSubsDBHelper;
import com.evvavel.noimd.models.AddCommentResponse;
import com.evvavel.noimd.models.Comment;
import com.evvavel.noimd.models.NewsEntry;
import com.evvavel.noimd.models.NewsEntryRow;
import com.evvavel.noimd.utils.ApiManager;
import com.evvavel.noimd.utils.HandleShowHideRelativeLayout;
import com.evvavel.noimd.utils.PushHelper;
import com.evvavel.noimd.utils.RegisterDeviceForPush;
import com.evvavel.noimd.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CommentsFragment extends ListFragment implements CommentsAdapter.ReplyCommentCallBack {

    public static final String TAG = "fragment_comments";
    public static final String TABLET_TAG = "tablet_fragment_comments";
    private ImageView image;
    private TextView headlineTv;
    private TextView dateTv;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private TextView commentsTv;
    private CommentsAdapter commentsAdapter;
    private ImageLoadingListener animateFirstListener;
    private EditText newCommentEt;
    private CommentCallback commentCallback;
    private Button sendCommentBtn;
    private EditText userNameEt;
    private View darkOverlay;
    private HandleShowHideRelativeLayout parent;
    /**
     * A value of 0 means the next post is not a reply. Any other value is sent as "id_reply". It
     * is reset to 0 after each send and when the keyboard hides.
     */
    private long replyCommentId = 0;
    /**
     * Marks that the header rows were built. onViewCreated inflates and adds them only while this
     * is null.
     */
    private RelativeLayout header;


    /**
     * Without this, onCreateOptionsMenu below would not be called for this fragment.
     */
    public CommentsFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_comments, container, false);
        newCommentEt = (EditText) v.findViewById(R.id.new_comment_edit_text);
        sendCommentBtn = (Button) v.findViewById(R.id.send_comment_button);
        userNameEt = (EditText) v.findViewById(R.id.user_name);
        darkOverlay = v.findViewById(R.id.dark_overlay);
        parent = (HandleShowHideRelativeLayout) v.findViewById(R.id.parent);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        imageLoader = ImageLoader.getInstance();
        // ImageLoader is a shared singleton, so it is initialized only on first use. Any later
        // fragment reuses that setup.
        if (!imageLoader.isInited())
            imageLoader.init(Utils.initImageLoader(activity));

        animateFirstListener = new Utils.AnimateDisplayListener();
        // The cast throws if the activity does not implement CommentCallback. onDestroy relies on
        // this field.
        commentCallback = (CommentCallback) activity;
    }

    /**
     * set header to list and display data to it
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (header == null) {
            header = (RelativeLayout) inflater.inflate(R.layout.main_feed_news_entry_row, getListView(), false);
            image = (ImageView) header.findViewById(R.id.main_feed_news_entry_row_image);
            headlineTv = (TextView) header.findViewById(R.id.main_feed_news_entry_row_headline);
            dateTv = (TextView) header.findViewById(R.id.main_feed_news_entry_row_date_and_category);
            dateTv.setGravity(Gravity.BOTTOM);

            commentsTv = (TextView) inflater.inflate(R.layout.news_feed_textview, getListView(), false);
            commentsTv.setText(getString(R.string.comments));
            // On landscape tablets the entry header is left out, so the "comments" label is the
            // only header row. On other devices there are two header rows above the comments.
            if (!getResources().getBoolean(R.bool.tablet_land)) {
                getListView().addHeaderView(header, null, false);
            }
            getListView().addHeaderView(commentsTv, null, false);
            getListView().setBackgroundColor(getResources().getColor(R.color.white));
        }
        // Any exception while loading the entry or wiring the controls finishes the host activity,
        // but only if it is still attached.
        try {
            NewsEntry newsEntry = getArguments().getParcelable("news_entry");
            displayData(newsEntry);
            getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
            if (getResources().getBoolean(R.bool.tablet_land)) {
                Utils.setInsetsForListFragment(getActivity(), getListView());
            }
            sendCommentBtnClickListeners(newsEntry);
        } catch (Exception e) {
            if (getActivity() != null) getActivity().finish();
        }
    }

    /**
     * @param newsEntry send comment with user name or without it
     */
    private void sendCommentBtnClickListeners(final NewsEntry newsEntry) {
        newCommentEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The send button is visible only while the comment field holds at least one
                // character.
                if (editable.length() > 0) {
                    sendCommentBtn.setVisibility(View.VISIBLE);
                } else {
                    sendCommentBtn.setVisibility(View.INVISIBLE);
                }
            }
        });

        sendCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An authorized user who is already subscribed posts directly. Otherwise a dialog
                // asks about subscribing: "yes" posts and subscribes, "no" posts without
                // subscribing.
                if (Utils.isAuthorized(getActivity())) {
                    if (isSubscribed(newsEntry)) {
                        sendCommentWithUser(newsEntry, false);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.subscribe_to_comments))
                                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        sendCommentWithUser(newsEntry, true);
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        sendCommentWithUser(newsEntry, false);
                                    }
                                });
                        builder.show();
                    }
                } else {
                    // matches("") is true only for an empty string, so a name made of spaces is
                    // accepted.
                    if (!userNameEt.getText().toString().matches("")) {
                        sendCommentNoUser(newsEntry);
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.write_comment), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Returning true consumes every touch, so while the overlay is shown nothing beneath it
        // can be touched.
        darkOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * @param newsEntry check if user subscribed on news
     */
    public boolean isSubscribed(NewsEntry newsEntry) {
        // Looks up the news id, cast to int, in the comment-subscriptions table. If a row exists,
        // the user counts as subscribed.
        return NewsEntryRowCommentsSubsDBHelper.getHelper(getActivity()).getRuntimeCommentsSubscrDao().idExists((int) newsEntry.getNewsId());

    }


    /**
     * integrate keyboard for keyboard state change
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Phones are locked to portrait. Tablets keep their current orientation.
        if (!getResources().getBoolean(R.bool.tablet)) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        try {

            // Authorized users post under their stored name, so the name field is hidden.
            if (Utils.isAuthorized(getActivity())) {
                getView().findViewById(R.id.user_name_wrapper).setVisibility(View.GONE);
            }
            if (!getResources().getBoolean(R.bool.tablet_land)) {
                // Fades the overlay in over 600 ms when the keyboard shows, making it visible as
                // the fade starts. Fades it out when the keyboard hides, removing it when the fade
                // ends.
                parent.addKeyboardStateChangedListener(new HandleShowHideRelativeLayout.KeyboardChanged() {
                    @Override
                    public void onKeyboardShown() {
                        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                        alphaAnimation.setDuration(600);
                        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                darkOverlay.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        darkOverlay.startAnimation(alphaAnimation);

                    }

                    @Override
                    public void onKeyboardHidden() {
                        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                        alphaAnimation.setDuration(600);
                        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                darkOverlay.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        darkOverlay.startAnimation(alphaAnimation);
                        // Hiding the keyboard cancels a pending reply, so the next post is a plain
                        // comment.
                        replyCommentId = 0;
                    }
                });
            }

            //on phones remove the fragment unless it was opened by a click
            if (!getResources().getBoolean(R.bool.tablet_land) && !getArguments().getBoolean("click", false)) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.remove(this);
                transaction.commit();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            }

        } catch (Exception e) {
            // Failures here are only printed, and the fragment stays as it is.
            e.printStackTrace();
        }
    }

    /**
     * @param newsEntry   news entry to comment on
     * @param toSubscribe send comment and if toSubscribe is true subscribe on news
     */

    private void sendCommentWithUser(final NewsEntry newsEntry, boolean toSubscribe) {
        final SharedPreferences sharedPref = getActivity().getSharedPreferences("com.evvavel.noimd.authorization", Context.MODE_PRIVATE);
        Map<String, String> newCommentMap = new HashMap<>();
        // The stored user name is read from the authorization preferences, with "noName" as the
        // fallback.
        newCommentMap.put("name", sharedPref.getString("user_name", "noName"));
        newCommentMap.put("text", newCommentEt.getText().toString());
        newCommentMap.put("id_content", newsEntry.getNewsId() + "");

        // Subscribing registers for push, adds the device fields to this same request, and saves a
        // NewsEntryRow copy of the entry in the background.
        if (toSubscribe) {
            PushHelper.register(getActivity(), 0L);
            newCommentMap.put("device_type", "android");
            newCommentMap.put("device_token", new RegisterDeviceForPush(getActivity()).getId());
            newCommentMap.put("language", Utils.getLanguage(getActivity()));
            NewsEntryRow newsEntryRow = new NewsEntryRow();
            newsEntryRow.setIdentifier(newsEntry.getNewsId());
            newsEntryRow.setCategoryTitle(newsEntry.getCategoryTitle());
            newsEntryRow.setHeadline(newsEntry.getHeadline());
            newsEntryRow.setImageUrl(newsEntry.getImageUrl());
            newsEntryRow.setDate(newsEntry.getDate());
            new AddToCommentsSubscriptionsDBTask(newsEntryRow).execute();
        }
        // The id is copied because replyCommentId is reset right after the request is queued,
        // while success runs later with the copy.
        final long tempReplyCommentId = replyCommentId;
        if (replyCommentId != 0) {
            newCommentMap.put("id_reply", replyCommentId + "");
        }
        ApiManager.noi().addComment(Utils.getLanguage(getActivity()), newCommentMap, new Callback<AddCommentResponse>() {
            @Override
            public void success(AddCommentResponse addCommentResponse, Response response) {
                // The answer can come after the user left the screen.
                if (!isAdded()) return;
                Comment newComment = new Comment();
                // The number is the current count plus one. For example, 4 comments make the new
                // one "5".
                newComment.setCommentNumber(commentsAdapter.getComments().size() + 1 + "");
                newComment.setDate(getString(R.string.now));
                // The text is read back from the field when the answer arrives. The fields are
                // cleared only below.
                newComment.setText(newCommentEt.getText().toString());
                newComment.setUsername(sharedPref.getString("user_name", "noName"));
                newComment.setAvatarUrl(sharedPref.getString("user_avatar_url", getString(R.string.placeholder_url_avatar)));
                if (tempReplyCommentId != 0) {
                    newComment.setReplyCommentId(tempReplyCommentId);
                }
                commentsAdapter.addComment(newComment);
                Crouton.makeText(getActivity(), getResources().getString(R.string.message_is_sent), Style.CONFIRM).show();

                Utils.hideKeyboardWithViews(getActivity(), newCommentEt, userNameEt);
                // The list scrolls to its last row, headers counted, where the new comment was
                // appended.
                getListView().smoothScrollToPosition(getListView().getCount() - 1);
                userNameEt.setText("");
                newCommentEt.setText("");

                // The id the server returned for the new comment is stored as "last_notification"
                // in the "notification" preferences.
                SharedPreferences prefs = getActivity().getSharedPreferences("notification", Context.MODE_PRIVATE);
                prefs.edit().putString("last_notification", addCommentResponse.getIdComment() + "").apply();

            }

            @Override
            public void failure(RetrofitError error) {
                // The comment was not posted; it stays in the field for another try.
                if (isAdded()) {
                    Crouton.makeText(getActivity(), getResources().getString(R.string.check_your_internet_connection), Style.ALERT).show();
                }
            }
        });
        // Cleared as soon as the request is queued, so a second send is not a reply unless a reply
        // is chosen again.
        replyCommentId = 0;
    }

    /**
     * Posts with the typed name and a placeholder avatar. Unlike sendCommentWithUser, it never
     * subscribes and stores no "last_notification".
     */
    private void sendCommentNoUser(final NewsEntry newsEntry) {
        Map<String, String> newCommentMap = new HashMap<>();
        newCommentMap.put("name", userNameEt.getText().toString());
        newCommentMap.put("text", newCommentEt.getText().toString());
        newCommentMap.put("id_content", newsEntry.getNewsId() + "");
        final long tempReplyCommentId = replyCommentId;
        if (replyCommentId != 0) {
            newCommentMap.put("id_reply", replyCommentId + "");
        }
        ApiManager.noi().addComment(Utils.getLanguage(getActivity()), newCommentMap, new Callback<AddCommentResponse>() {
            @Override
            public void success(AddCommentResponse addCommentResponse, Response response) {
                // The answer can come after the user left the screen.
                if (!isAdded()) return;
                // The local copy mirrors what was posted. It is appended to the adapter so the new
                // comment shows without reloading the list.
                Comment newComment = new Comment();
                newComment.setCommentNumber(commentsAdapter.getComments().size() + 1 + "");
                newComment.setDate(getString(R.string.now));
                newComment.setText(newCommentEt.getText().toString());
                newComment.setUsername(userNameEt.getText().toString());
                newComment.setAvatarUrl(getString(R.string.placeholder_url_avatar));
                if (tempReplyCommentId != 0) {
                    newComment.setReplyCommentId(tempReplyCommentId);
                }
                commentsAdapter.addComment(newComment);
                Crouton.makeText(getActivity(), getResources().getString(R.string.message_is_sent), Style.CONFIRM).show();

                Utils.hideKeyboardWithViews(getActivity(), newCommentEt, userNameEt);
                getListView().smoothScrollToPosition(getListView().getCount() - 1);
                userNameEt.setText("");
                newCommentEt.setText("");


            }

            @Override
            public void failure(RetrofitError error) {
                // The comment was not posted; it stays in the field for another try.
                if (isAdded()) {
                    Crouton.makeText(getActivity(), getResources().getString(R.string.check_your_internet_connection), Style.ALERT).show();
                }
            }
        });
        replyCommentId = 0;
    }

    private void displayData(NewsEntry entry) {
        // For a null entry the views stay empty and commentsAdapter stays null, so changeFontSize
        // must not be called.
        if (entry != null) {
            headlineTv.setText(entry.getHeadline());
            dateTv.setText(Html.fromHtml("<b>" + entry.getDate() + "</b>" + " | " + entry.getCategoryTitle()));
            if (Utils.imageShown(getActivity())) {
                imageLoader.displayImage(entry.getImageUrl(), image, options, animateFirstListener);
            } else {
                image.setImageResource(R.drawable.placeholder_thumbnail);
            }
            // The entry's comments are copied into a new list, so adapter additions do not change
            // the entry itself.
            ArrayList<Comment> comments = new ArrayList<>(entry.getComments());
            commentsAdapter = new CommentsAdapter(comments, getActivity(), this);
            // Font size is applied before the adapter is attached, so the first drawing of the
            // rows already uses it.
            changeFontSize();
            setListAdapter(commentsAdapter);

        }
    }

    /**
     * Must be called only after displayData has created commentsAdapter, or it throws on null.
     */
    public void changeFontSize() {
        final int fontSize = Utils.getFontSize(getActivity());
        commentsAdapter.setFontSize(fontSize);
        commentsAdapter.notifyDataSetChanged();
    }

    public interface CommentCallback {
        public void onDestroyCommentFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tells the host activity every time this fragment is destroyed, through the callback
        // captured in onAttach.
        commentCallback.onDestroyCommentFragment();
    }

    /**
     * Called by the adapter. It stores the target id for the next send, focuses the comment field
     * and shows the keyboard.
     */
    @Override
    public void replyComment(long replyCommentId) {
        this.replyCommentId = replyCommentId;
        newCommentEt.requestFocus();
        Utils.showKeyboard(getActivity(), newCommentEt);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem menuItem = menu.findItem(R.id.open_comments);
        // The comments item may be missing from the current menu. When it is present, its icon
        // shows the selected state.
        if (menuItem != null) {
            menuItem.setIcon(R.drawable.ic_comments_selected);
        }

    }

    /**
     * Writes the subscription row off the UI thread. It does nothing if the fragment is already
     * detached when the task runs.
     */
    public class AddToCommentsSubscriptionsDBTask extends AsyncTask<Void, Void, Void> {
        private NewsEntryRow newsEntryRow;

        public AddToCommentsSubscriptionsDBTask(NewsEntryRow newsEntrySubs) {
            newsEntryRow = newsEntrySubs;
        }

        @Override
        protected Void doInBackground(Void... entry) {
            if (newsEntryRow != null && getActivity() != null) {
                NewsEntryRowCommentsSubsDBHelper newsEntryRowCommentsSubsDBHelper = NewsEntryRowCommentsSubsDBHelper.getHelper(getActivity());
                // createOrUpdate replaces an existing row with the same id, so subscribing twice
                // leaves a single record.
                newsEntryRowCommentsSubsDBHelper.getRuntimeCommentsSubscrDao().createOrUpdate(newsEntryRow);
                Log.e("DBBB", "write");
            }
            return null;
        }

    }

}
