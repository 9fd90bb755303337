/*
 * Shows one news article: it first fills the headline and summary from the list row passed in the
 * arguments, then asks NewsEntry to load the full entry and, when it arrives, fills in the text,
 * metadata, main image, a gallery and video grid, similar-news rows and, on landscape tablets, an
 * embedded comments pane. The row in newsEntryRow is shared state: its identifier keys the
 * subscription lookups, the share link and getNewsId, and showNewsEntry overwrites its headline
 * with the loaded one. The options menu toggles a comments fragment, shares the article, and
 * subscribes or unsubscribes it with user-chosen tags stored through a database helper. The load
 * callback and the menu both read newsEntryRow, which onActivityCreated sets from the arguments.
 */
package com.evvavel.noimd.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.text.Html;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.evvavel.noimd.R;
import com.evvavel.noimd.activities.ImagePagerActivity;
import com.evvavel.noimd.adapters.GridViewGalleryCustomAdapter;
import com.evvavel.noimd.db.NewsEntryRowSubscriptionsDBHelper;
import com.evvavel.noimd.models.NewsEntry;
import com.evvavel.noimd.models.NewsEntryRow;
import com.evvavel.noimd.utils.ExpandableHeightGridView;
import com.evvavel.noimd.utils.ShareActionProvider;
import com.evvavel.noimd.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Displays single News Entry
 */
@SuppressWarnings("deprecation")
@SuppressLint("InflateParams")
public class OpenedNewsEntryFragment extends Fragment {

    /**
     * Public tag string for adding or finding this fragment in a FragmentManager.
     */
    public static final String TAG = "fragment_opened_news_entry";

    /**
     * Built in onActivityCreated: shows a placeholder while loading and caches in memory and on
     * disk; the main image and the similar-news thumbnails both use it.
     */
    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    private ImageLoadingListener animateFirstListener;

    /**
     * Stays null until the load callback delivers an entry; the subscribe action checks it through
     * getNewsEntry before doing anything.
     */
    private NewsEntry newsEntry;
    /**
     * Comes from the arguments, or is built from a similar-news item with only an id, a headline
     * and an empty resume.
     */
    private NewsEntryRow newsEntryRow;
    /**
     * Kept so onDestroyCommentFragment can reset the icon after the comments fragment closes.
     */
    private MenuItem commentMenuItem;
    /**
     * Set in onCreateOptionsMenu; showNewsEntry refreshes its intent once the loaded headline is
     * known, but only if the menu already exists.
     */
    private ShareActionProvider mShareActionProvider;

    //cache
    private ImageView image;
    /**
     * These views are looked up once in onCreateView so the asynchronous callbacks can fill them
     * directly.
     */
    private TextView headlineTv;
    private TextView categoryAndDateTV;
    private TextView bodyTv;
    private TextView sourceTv;
    private TextView photoSourceTv;
    private TextView viewsTv;
    private ProgressBar textProgressBar;

    /**
     * Registering the menu here makes the host call onCreateOptionsMenu for this fragment.
     */
    public OpenedNewsEntryFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * The layout is inflated with attachToRoot false because the framework attaches the returned
     * view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_opened_news_entry, container, false);
        image = (ImageView) v.findViewById(R.id.opened_news_entry_image);
        headlineTv = (TextView) v.findViewById(R.id.opened_news_entry_headline);
        categoryAndDateTV = (TextView) v.findViewById(R.id.opened_news_entry_category_and_date);
        bodyTv = (TextView) v.findViewById(R.id.opened_news_entry_body);
        textProgressBar = (ProgressBar) v.findViewById(R.id.textProgressBar);
        photoSourceTv = (TextView) v.findViewById(R.id.photo_source);
        sourceTv = (TextView) v.findViewById(R.id.opened_news_entry_source);
        viewsTv = (TextView) v.findViewById(R.id.opened_news_entry_count_views);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundResource(R.color.white);
    }

    @SuppressWarnings("ResourceType")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On phones the screen follows the sensor orientation; on tablets the activity's own
        // setting is left alone.
        if (!getResources().getBoolean(R.bool.tablet)) getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        imageLoader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton, so it is initialised only the first time, with
        // the configuration from Utils; later fragments reuse it.
        if (!imageLoader.isInited()) {
            imageLoader.init(Utils.initImageLoader(getActivity()));
        }
        animateFirstListener = new Utils.AnimateDisplayListener();

        //get News Entry Row
        try {
            // There are two argument keys: a full row opened from a list, or a similar-news item
            // opened from another article (see addSimilarNews). The second is turned into a row
            // carrying only the id and headline, and its empty resume leaves the body blank until
            // the load completes.
            if (getArguments().getParcelable("news_entry_row") != null) {
                newsEntryRow = getArguments().getParcelable("news_entry_row");
            } else if (getArguments().getParcelable("similar_news_entry_row") != null) {
                NewsEntry.SimilarNewsEntry similarNewsEntry = getArguments().getParcelable("similar_news_entry_row");
                newsEntryRow = new NewsEntryRow();
                newsEntryRow.setIdentifier(similarNewsEntry.getId());
                newsEntryRow.setHeadline(similarNewsEntry.getHeadline());
                newsEntryRow.setResume("");
            }
        } catch (Exception e) {
            // If reading the arguments throws, for example when there is no arguments bundle, the
            // hosting activity is closed.
            if (getActivity() != null) {
                getActivity().finish();
                return;
            }
        }
        //get news entry
        NewsEntry.loadNewsEntry(getActivity(), newsEntryRow, new NewsEntry.OnNewsReceivedListener() {
            @Override
            public void onNewsReceived(NewsEntry newsEntry) {
                // The isAdded check skips the update if the fragment has been detached before the
                // entry arrives, because showNewsEntry needs the activity and the resources.
                if (isAdded()) showNewsEntry(newsEntry);
            }
        });
        // Until the full entry arrives, the row's headline and resume act as placeholder content
        // and the progress bar stays visible.
        headlineTv.setText(newsEntryRow.getHeadline());
        bodyTv.setText(newsEntryRow.getResume());
        changeFontSize();
    }


    private void showNewsEntry(final NewsEntry entry) {
        // A null entry, or a fragment that has lost its activity, shows the no-connection alert
        // instead and leaves the placeholder content in place.
        if (entry != null && getActivity() != null) {
            textProgressBar.setVisibility(View.GONE);
            newsEntry = entry;
            headlineTv.setText(entry.getHeadline());
            // A row from a link or Beam has no headline, so the share text takes the entry's.
            newsEntryRow.setHeadline(entry.getHeadline());
            if (mShareActionProvider != null) mShareActionProvider.setShareIntent(getDefaultShareIntent());
            viewsTv.setText(getString(R.string.count_views) + entry.getViews());
            sourceTv.setText(Html.fromHtml(getActivity().getString(R.string.news_source) + " <b>" + entry.getSource() + "</b>"));
            // The bold line is the date, then non-breaking spaces, a bar, more non-breaking spaces
            // and the category in upper case.
            categoryAndDateTV.setText(Html.fromHtml("<b>" + entry.getDate() + "&nbsp&nbsp&nbsp|&nbsp&nbsp&nbsp;"
                    + entry.getCategoryTitle().toUpperCase() +"</b>"));
            bodyTv.setText(entry.getText());
            // The main image block runs only when the portrait or tablet_land resource flags are
            // set, so other configurations leave the image view unfilled and without a click
            // handler.
            if (getResources().getBoolean(R.bool.portrait) || getResources().getBoolean(R.bool.tablet_land)) {
                // Utils.imageShown is the user's image setting; when it is off, the main image is
                // not loaded and the photo credit stays as the layout has it.
                if (Utils.imageShown(getActivity())) {
                    imageLoader.displayImage(entry.getImageUrl(), image, options, animateFirstListener);
                    if (entry.getImageSource() != null) {
                        photoSourceTv.setVisibility(View.VISIBLE);
                        photoSourceTv.setText(Html.fromHtml("<b>" + getActivity().getString(R.string.photo_source) + "</b>" + " <i> " + entry.getImageSource() + "</i>"));
                    }
                }
                // Tapping the main image opens the pager with a one-element URL array at position
                // 0.
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startGalleryActivity(0, new String[] {entry.getImageUrl()});
                    }
                });
            }
            // The gallery grid depends on the image setting, but similar news is always added; its
            // thumbnails check the setting row by row.
            if (Utils.imageShown(getActivity())) addGalleryAndVideo(entry);
            addSimilarNews(entry);
            // On landscape tablets comments sit beside the article. Any menu-opened comments
            // fragment, tagged "fragment_comments", is removed first, then the pane is replaced
            // under the separate tag "tablet_fragment_comments".
            if (getResources().getBoolean(R.bool.tablet_land)) {
                // If comments were opened - remove them
                removeCommentsFragment();
                // Add a new Comment Fragment
                Bundle bundle = new Bundle();
                bundle.putParcelable("news_entry", entry);
                CommentsFragment commentsFragment = new CommentsFragment();
                commentsFragment.setArguments(bundle);
                getFragmentManager().beginTransaction().replace(R.id.containerComments, commentsFragment, "tablet_fragment_comments")
                        .setTransition(FragmentTransaction.TRANSIT_NONE).commit();
                // Panning keeps the article layout fixed while the keyboard is open beside the
                // comments pane; the other layouts resize the window instead.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            } else {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        } else {
            Crouton.makeText(getActivity(), R.string.no_internet_connection, Style.ALERT).show();
        }
    }

    // remove comment fragment, if opened
    private boolean removeCommentsFragment() {
        // Finds only the fragment added by openCommentsFragment, removes it, and pops the
        // back-stack entry recorded when it was added; returns true only when something was
        // removed.
        boolean result = false;
        Fragment commentsFragment = getFragmentManager().findFragmentByTag("fragment_comments");
        if (commentsFragment != null && commentsFragment.isAdded()) {
            getFragmentManager().beginTransaction().remove(commentsFragment)
                    .setTransition(FragmentTransaction.TRANSIT_NONE).commit();
            getFragmentManager().popBackStack();
            result = true;
        }
        return result;
    }

    private void addGalleryAndVideo(final NewsEntry entry) {
        ExpandableHeightGridView galleryGridView = (ExpandableHeightGridView) getView().findViewById(R.id.gallery_grid_view);
        galleryGridView.setExpanded(true);
        // The list is copied so that inserting the video cell does not change the entry's own
        // gallery list. The urls array is filled before that insert, so urls[i] always matches
        // image i.
        final List<NewsEntry.GalleryModel> galleryThumb = new ArrayList<>(entry.getGallery());
        final String[] urls = new String[galleryThumb.size()];
        if (galleryThumb.size() != 0) {
            for (int i = 0; i < galleryThumb.size(); i++) {
                urls[i] = galleryThumb.get(i).getGalleryUrl();
            }
        }
        if (entry.getVideoEntry() != null) {
            // The video cell is a placeholder model with only a thumbnail URL, placed at index 0;
            // the adapter also receives the video entry.
            NewsEntry.GalleryModel videoView = new NewsEntry.GalleryModel();
            videoView.setThumbGalleryUrl(entry.getVideoEntry().getVideoThumbnail());
            galleryThumb.add(0, videoView);
        }
        GridViewGalleryCustomAdapter gridViewGalleryCustomAdapter = new GridViewGalleryCustomAdapter(getActivity(),
                galleryThumb, entry.getVideoEntry());
        galleryGridView.setAdapter(gridViewGalleryCustomAdapter);
        // AutoFitGridView
        galleryGridView.setNumColumns(GridView.AUTO_FIT);
        // With AUTO_FIT, the number of columns follows the column width from resources, and
        // STRETCH_SPACING below gives leftover width to the gaps rather than to the cells.
        galleryGridView.setColumnWidth(getResources().getInteger(R.integer.gallery_width));
        galleryGridView.setVerticalSpacing(calculateSpaceForGridView());
        // Stretch the spacing between columns
        galleryGridView.setStretchMode(GridView.STRETCH_SPACING);

        galleryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // If video clicked
                if (entry.getVideoEntry() != null && position == 0) {
                    // A "native" video is opened with ACTION_VIEW and the video/mp4 type so a
                    // video player can handle it; any other source puts the video id into a
                    // watch-page address and opens it as a plain view intent.
                    if (entry.getVideoEntry().getSource().equals("native")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(entry.getVideoEntry().getVideoUrl()), "video/mp4");
                        startActivity(intent);
                    } else {
                        startActivity(new Intent(
                                Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + entry.getVideoEntry().getVideoId())));
                    }
                } else { // Image clicked
                    // When a video cell exists, grid positions shift by one. For example, with a
                    // video and three images, tapping position 2 opens the pager at image 1.
                    int galleryPosition;
                    if (entry.getVideoEntry() != null) {
                        galleryPosition = position - 1;
                    } else {
                        galleryPosition = position;
                    }
                    startGalleryActivity(galleryPosition, urls);
                }
            }
        });
    }

    /**
     * The pager activity reads the starting index from the "position" extra and the URL array from
     * the "gallery" extra.
     */
    private void startGalleryActivity(int position, String[] urls) {
        Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("gallery", urls); // array with gallery urls
        startActivity(intent);
    }

    private void addSimilarNews(final NewsEntry entry) {
        // The section is made visible only when there are similar items. Each row is inflated
        // against the layout for its layout params but not attached, then added by addView at the
        // end of the loop.
        LinearLayout similarNewsLinearLayout = (LinearLayout) getView().findViewById(R.id.similarNewsLinearLayout);
        if (entry.getSimilarNews().size() != 0) {
            similarNewsLinearLayout.setVisibility(View.VISIBLE);
            for (final NewsEntry.SimilarNewsEntry similarNewsEntry : entry.getSimilarNews()) {
                View similarNewsView = getActivity().getLayoutInflater()
                        .inflate(R.layout.similar_news_row, similarNewsLinearLayout, false);
                TextView headlineSimilarNews = (TextView) similarNewsView.findViewById(R.id.similar_news_headline);
                ImageView imageSimilarNews = (ImageView) similarNewsView.findViewById(R.id.similar_news_image);
                // Headlines use the same font-size setting as the body, through setTextSize's
                // default sp unit.
                headlineSimilarNews.setTextSize(Utils.getFontSize(getActivity()));
                headlineSimilarNews.setText(similarNewsEntry.getHeadline());
                if (Utils.imageShown(getActivity())) {
                    imageLoader.displayImage(similarNewsEntry.getImageUrl(), imageSimilarNews, options, animateFirstListener);
                }
                else imageSimilarNews.setVisibility(View.GONE);
                // A tap replaces the whole container with a new article fragment. The current time
                // in milliseconds is both its tag and its back-stack name, so each opening gets
                // its own entry and Back returns to this article.
                similarNewsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OpenedNewsEntryFragment openedNewsEntryFragment = new OpenedNewsEntryFragment();
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("similar_news_entry_row", similarNewsEntry);
                        openedNewsEntryFragment.setArguments(bundle);
                        String currentTime = "" + Calendar.getInstance().getTimeInMillis();
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, openedNewsEntryFragment, currentTime)
                                .addToBackStack(currentTime).commit();
                    }
                });
                similarNewsLinearLayout.addView(similarNewsView);
            }
        }
    }


    // Counts how many gallery images fit on the screen and divides the remaining space
    // between them; the result is used as distance between vertical images
    private int calculateSpaceForGridView() {
        // Example: a display 720 px wide at density 2 loses 80 px of margin, leaving 640. With
        // gallery_width 200, three images fit, and the leftover 40 px over two gaps gives 20 px.
        // If one image or none fits, the result is 0, which also avoids dividing by zero.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // Subtract 40 dip of horizontal margins
        int screenWidth = display.getWidth() - Utils.dpToPx(getActivity(), 40);
        int numberOfImgOnTheScreen = screenWidth / getResources().getInteger(R.integer.gallery_width);
        if (numberOfImgOnTheScreen > 1) {
            return (screenWidth - getResources().getInteger(R.integer.gallery_width) * numberOfImgOnTheScreen)
                    / (numberOfImgOnTheScreen - 1);
        }
        return 0;
    }

    /**
     * Returns null until the load callback has delivered the entry.
     */
    public NewsEntry getNewsEntry() {
        return newsEntry;
    }

    // Resets the comments menu icon
    public void onDestroyCommentFragment() {
        // The isAdded check matters because getResources needs an attached host; commentMenuItem
        // is null until the menu has been created.
        if (commentMenuItem != null && isAdded()) {
            commentMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_comments));
        }
    }

    /**
     * Only the body text size is set, in sp from the settings value; similar-news headlines read
     * the setting when they are built.
     */
    public void changeFontSize() {
        // Apply the font size from settings
        int fontSize = Utils.getFontSize(getActivity());
        bodyTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
    }

    /**
     * Gives the row identifier as a decimal string, so it works before the full entry has loaded.
     */
    public String getNewsId() {
        return "" + newsEntryRow.getIdentifier();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.opened_news_entry, menu);
        // In single pane mode save the reference
        commentMenuItem = menu.findItem(R.id.open_comments);
        // On landscape tablets the comments are already embedded by showNewsEntry, so the toggle
        // item is hidden.
        if (isAdded() && getResources().getBoolean(R.bool.tablet_land)) {
            commentMenuItem.setVisible(false);
        }
        // isSubscribed queries the subscriptions database. If anything here throws, the method
        // returns at once, so the share provider below is not set up.
        try {
            if (isSubscribed()) {
                menu.findItem(R.id.subscribe).setIcon(getResources().getDrawable(R.drawable.btn_bookmark_active));
                menu.findItem(R.id.subscribe).setTitle(getString(R.string.unsubscribe));
            }
        } catch (Exception e) {
            return;
        }
        // The first share intent uses the row's headline; showNewsEntry replaces it with the
        // loaded headline later.
        MenuItem item = menu.findItem(R.id.menu_item_share);
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        mShareActionProvider.setShareIntent(getDefaultShareIntent());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items this fragment handles report true; all others go to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.open_comments:
                openCommentsFragment(item);
                break;
            case R.id.subscribe:
                // Subscribing is ignored until the full entry is loaded, because the tag dialog
                // needs the entry's tags.
                if (getNewsEntry() != null) {
                    if (isSubscribed()) {
                        NewsEntryRowSubscriptionsDBHelper newsEntryRowSubscriptionsDBHelper =
                                NewsEntryRowSubscriptionsDBHelper.getHelper(getActivity());
                        // Get the row that should be removed, it is needed for getting tags, that should be removed
                        NewsEntryRow newsEntryRowToDelete = newsEntryRowSubscriptionsDBHelper
                                .getRuntimeNewsEntryRowDao().queryForId((int) getNewsEntry().getNewsId());
                        newsEntryRowSubscriptionsDBHelper.getRuntimeNewsEntryRowDao().deleteById((int) getNewsEntry().getNewsId());
                        // Remove tags
                        for (NewsEntryRow.SubscriptionsTags tags : newsEntryRowToDelete.getTags()) {
                            newsEntryRowSubscriptionsDBHelper.getRuntimeTagsDao().deleteById(tags.getTagId());
                        }
                        item.setIcon(getResources().getDrawable(R.drawable.btn_bookmark));
                        item.setTitle(getString(R.string.subscribe));
                    } else {
                        // The icon and title change to the subscribed state only once the dialog
                        // accepts a valid tag choice.
                        showChooseAlertDialog(item);
                    }
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void showChooseAlertDialog(final MenuItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // tagsNames and allTags are parallel lists, so the dialog's index "which" picks the same
        // tag from allTags.
        CharSequence tagsNames[] = getNewsEntry().getTagsNames().toArray(new CharSequence[getNewsEntry().getTagsNames().size()]);
        final ArrayList<NewsEntry.Tags> selectedTags = new ArrayList<>();
        final ArrayList<NewsEntry.Tags> allTags = (ArrayList<NewsEntry.Tags>) getNewsEntry().getTags();
        builder.setTitle(getString(R.string.enter_3_tags))
                .setMultiChoiceItems(tagsNames, null,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which,
                                                boolean isChecked) {
                                // Checking adds the tag and unchecking removes it if present, so
                                // selectedTags follows the checked boxes.
                                if (isChecked) {
                                    selectedTags.add(allTags.get(which));
                                } else if (selectedTags.contains(allTags.get(which))) {
                                    selectedTags.remove(allTags.get(which));
                                }
                            }
                        }
                )
                .setPositiveButton("OK", new DialogInterface.OnClickListener() { // Real handler is set after the dialog is shown
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        // Create the AlertDialog object and show it
        final AlertDialog alertDialog = builder.create();
        // getButton returns the button only after show(), so the replacement listener must be set
        // here. A listener on the button view itself skips the dialog's automatic dismiss.
        alertDialog.show();
        // Replace the positive button handler so the dialog stays open on an invalid selection
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A valid choice is one to three tags. For example, with four checked, the warning
                // toast appears and the dialog stays open; with none checked, the other toast
                // appears.
                if (selectedTags.size() > 3) {
                    Toast.makeText(getActivity(), getString(R.string.no_more_than_3_tags), Toast.LENGTH_LONG).show();
                } else if (selectedTags.size() == 0) {
                    Toast.makeText(getActivity(), getString(R.string.more_than_1_tag), Toast.LENGTH_LONG).show();
                } else {
                    // The menu switches to the subscribed state before the background save
                    // finishes.
                    item.setIcon(getResources().getDrawable(R.drawable.btn_bookmark_active));
                    item.setTitle(getString(R.string.unsubscribe));
                    alertDialog.dismiss();
                    new AddToSubscriptionsDBTask(getNewsEntry(), selectedTags).execute();
                }

            }
        });
    }

    /**
     * The task is a non-static inner class, so doInBackground uses the fragment's getActivity and
     * newsEntryRow. The entry passed in is only null-checked, and the row is what gets stored.
     */
    public class AddToSubscriptionsDBTask extends AsyncTask<Void, Void, Void> {

        private NewsEntry newsEntrySubs;
        private ArrayList<NewsEntry.Tags> selectedTags;

        public AddToSubscriptionsDBTask(NewsEntry newsEntry, ArrayList<NewsEntry.Tags> selectedTags) {
            newsEntrySubs = newsEntry;
            this.selectedTags = selectedTags;
        }

        @Override
        protected Void doInBackground(Void... entry) {
            if (newsEntrySubs != null && getActivity() != null) {
                NewsEntryRowSubscriptionsDBHelper newsEntrySubscriptionsDBHelper =
                        NewsEntryRowSubscriptionsDBHelper.getHelper(getActivity());
                if (selectedTags != null) {
                    // Each chosen tag is linked to the row and saved before the row itself;
                    // createOrUpdate inserts or updates by id, so subscribing again overwrites
                    // earlier records.
                    for (NewsEntry.Tags tag : selectedTags) {
                        NewsEntryRow.SubscriptionsTags subscriptionsTags = new NewsEntryRow.SubscriptionsTags();
                        subscriptionsTags.setNewsEntryRow(newsEntryRow);
                        subscriptionsTags.setTitle(tag.getTitle());
                        subscriptionsTags.setUrl(tag.getUrl());
                        subscriptionsTags.setTagId(tag.getId());
                        newsEntrySubscriptionsDBHelper.getRuntimeTagsDao().createOrUpdate(subscriptionsTags);
                    }
                }
                newsEntrySubscriptionsDBHelper.getRuntimeNewsEntryRowDao().createOrUpdate(newsEntryRow);
            }
            return null;
        }
    }

    /**
     * Acts as a toggle. If the menu-added comments fragment is showing, it is removed, its
     * back-stack entry is popped and the icon is reset; otherwise a new one is added.
     */
    private void openCommentsFragment(MenuItem item) {
        CommentsFragment commentsFragment = (CommentsFragment) getFragmentManager().findFragmentByTag("fragment_comments");
        Bundle bundle = new Bundle();
        bundle.putParcelable("news_entry", getNewsEntry());
        bundle.putBoolean("click", true);
        if (commentsFragment != null && commentsFragment.isAdded()) {
            getFragmentManager().beginTransaction().remove(commentsFragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commit();
            getFragmentManager().popBackStack();
            item.setIcon(getResources().getDrawable(R.drawable.ic_comments));
        } else {
            // The "click" flag and the entry go to the new comments fragment. It is added rather
            // than replaced, so in the single-pane container the article stays underneath, and
            // Back removes the comments.
            commentsFragment = new CommentsFragment();
            commentsFragment.setArguments(bundle);
            int containerViewId;
            // Landscape tablets put the comments in the side pane; other layouts stack them in the
            // main container.
            if (getResources().getBoolean(R.bool.tablet_land)) {
                containerViewId = R.id.containerComments;
            }
            else {
                containerViewId = R.id.container;
            }
            getFragmentManager().beginTransaction().add(containerViewId, commentsFragment, "fragment_comments")
                    .addToBackStack(""+Calendar.getInstance().getTimeInMillis()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
            item.setIcon(getResources().getDrawable(R.drawable.ic_comments_selected));
        }
    }

    /**
     * The share text is the row headline (the entry's, once loaded) followed by an article link
     * built from the language setting and the row identifier.
     */
    private Intent getDefaultShareIntent(){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The app name is the subject for share targets that show one; the text body is built
        // below.
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, newsEntryRow.getHeadline() + " http://www.noi.md/" +
                Utils.getLanguage(getActivity()) + "/news_id/" + newsEntryRow.getIdentifier());
        return intent;
    }

    private boolean isSubscribed() {
        // The article counts as subscribed when the subscriptions table has a row with this
        // identifier; the identifier is cast to int for the lookup.
        NewsEntryRow oldNewsEntry = NewsEntryRowSubscriptionsDBHelper.getHelper(getActivity()).getRuntimeNewsEntryRowDao().queryForId((int) newsEntryRow.getIdentifier());
        return oldNewsEntry != null;
    }

}
