/*
 * Acts as the main screen: a navigation drawer with four rows (news, subscriptions, send news,
 * settings), each swapping a cached fragment into the container view through onDrawerItemClick.
 * The selected row is kept in currentDrawer and saved across recreation. A "category" intent extra
 * can override it, and restoreSelectedDrawerTab then highlights the row and clicks it when needed.
 * Search results, an opened subscription and a categories panel sit over the container as back
 * stack entries, and onBackPressed and the drawer listener close the categories entry specially.
 * Feed, category and subscription callbacks from the fragments arrive here and go to the news
 * fragment, a new fragment or OpenedNewsEntryActivity.
 */
package com.evvavel.noimd.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evvavel.noimd.R;
import com.evvavel.noimd.fragments.CategoriesFragment;
import com.evvavel.noimd.fragments.FeedFragment;
import com.evvavel.noimd.fragments.MainNewsFeedFragment;
import com.evvavel.noimd.fragments.NewsSubscriptionFragment;
import com.evvavel.noimd.fragments.OpenedSubscriptionFragment;
import com.evvavel.noimd.fragments.SearchFragment;
import com.evvavel.noimd.fragments.SendNewsFragment;
import com.evvavel.noimd.fragments.SettingsFragment;
import com.evvavel.noimd.fragments.SubscriptionsFragment;
import com.evvavel.noimd.models.Category;
import com.evvavel.noimd.models.NewsEntryRow;
import com.evvavel.noimd.utils.PushHelper;
import com.evvavel.noimd.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;

@SuppressWarnings("deprecation")
public class MainActivity extends ActionBarActivity implements FeedFragment.Callback, CategoriesFragment.CategoryCallback, NewsSubscriptionFragment.NewsSubscriptionCallback {

    /**
     * Drawer row ids stored in currentDrawer and saved under "currentDrawer". A "category" extra
     * is compared against these, and any other value except -1 falls back to NEWS in
     * restoreSelectedDrawerTab.
     */
    public static final int NEWS = 1;
    public static final int MY_SUBSCRIPTIONS = 2;
    public static final int SEND_NEWS = 3;
    public static final int SETTINGS = 4;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Drawer rows. The click listener from styleDrawerContent clears the selection on all four
     * before selecting the clicked one.
     */
    private RelativeLayout news;
    private RelativeLayout mySubscriptions;
    private RelativeLayout sendNews;
    private RelativeLayout settings;

    /**
     * Fragments are created lazily in onDrawerItemClick and reused, so switching rows puts back
     * the same instance. After recreation they are found again by the tags used when they were
     * committed.
     */
    private MainNewsFeedFragment mainNewsFeedFragment;
    private SendNewsFragment sendNewsFragment;
    private SettingsFragment settingsFragment;
    private SubscriptionsFragment mySubscriptionsFragment;

    /**
     * Holds one of the four row constants. It stays zero unless restored, set from the intent or
     * set by a click, and restoreSelectedDrawerTab treats zero as the default NEWS.
     */
    private int currentDrawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the locale switch made by Utils.changeLocale is already
        // applied when the layout is inflated.
        restoreLocale();

        setContentView(R.layout.activity_main_feed);

        //NFC is enabled in the onCreate method of OpenedNewsEntryActivity
        //init the Google Cloud Messaging variables
        PushHelper.register(this, 0);

        Utils.enableStatusBarTint(MainActivity.this, R.color.actionbar_background);

        //initialisation of the image loader
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Configures the shared ImageLoader singleton from Utils.initImageLoader before any
        // fragment in the container can ask it for images.
        imageLoader.init(Utils.initImageLoader(MainActivity.this));

        //for orientation change restore
        if (savedInstanceState != null) {
            // A restored currentDrawer and the fragments found by tag let restoreSelectedDrawerTab
            // skip re-clicking a row whose fragment the framework already brought back.
            currentDrawer = savedInstanceState.getInt("currentDrawer");
            // These tags must match those in onDrawerItemClick. A lookup returns null for a row
            // never shown, and that fragment is then created on its first click.
            mainNewsFeedFragment = (MainNewsFeedFragment) getSupportFragmentManager().findFragmentByTag("MAIN_NEWS_FEED_FRAGMENT");
            sendNewsFragment = (SendNewsFragment) getSupportFragmentManager().findFragmentByTag("send_news_fragment");
            settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("settings_fragment");
            mySubscriptionsFragment = (SubscriptionsFragment) getSupportFragmentManager().findFragmentByTag("subscriptions_fragment");
        }

        // An explicit "category" extra (a row constant, -1 meaning absent) overrides the saved
        // row. Removing it stops a later recreation with the same intent from forcing that row
        // again.
        if (getIntent().getIntExtra("category", -1) != -1) {
            currentDrawer = getIntent().getIntExtra("category", -1);
            getIntent().removeExtra("category");
        }

        // Must run after currentDrawer and the fragment fields are set, because it ends in
        // restoreSelectedDrawerTab, which reads them.
        setUpDrawer();

        // R.bool.tablet is a resource flag, so the lock follows the device's resource qualifiers:
        // phones stay portrait and tablets follow the sensor.
        if (!getResources().getBoolean(R.bool.tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            //if it is a tablet, then this orientation is possible
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    /**
     * Only "ru" is applied as itself. Every other stored language value is applied as "ro".
     */
    private void restoreLocale() {
        if (Utils.getLanguage(this).equals("ru")) {
            Utils.changeLocale("ru", this.getBaseContext());
        } else {
            Utils.changeLocale("ro", this.getBaseContext());
        }
    }

    /**
     * Builds the drawer toggle and its listener, sets the action bar icons, finds the four rows
     * and wires their clicks. The last step may already click a row, so the toggle, layout and
     * rows must exist before it.
     */
    private void setUpDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(
                this, /* host activity */
                mDrawerLayout, /* DrawerLayout object */
                R.string.navigation_drawer_open, /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                getSupportActionBar().setTitle("");
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                Utils.hideKeyboard(MainActivity.this);
                // Opening the drawer while the categories panel is on top closes that panel
                // through onBackPressed. On a landscape tablet (tablet_land) the panel stays open.
                if (isCurrentFragmentCategories()) {
                    if (!getResources().getBoolean(R.bool.tablet_land)) {
                        onBackPressed();
                    }
                }
                getSupportActionBar().setTitle("");

                //drawer's ActionBar should not be hidden
                if (!getResources().getBoolean(R.bool.tablet) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getSupportActionBar().show();
                }
            }
        };
        // The toggle also acts as the drawer listener, so its icon follows the drawer and the
        // overridden open and close hooks above run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        getSupportActionBar().setIcon(R.drawable.logo_actionbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        news = (RelativeLayout) findViewById(R.id.news_relative);
        mySubscriptions = (RelativeLayout) findViewById(R.id.my_subscriptions_relative);
        sendNews = (RelativeLayout) findViewById(R.id.send_news_relative);
        settings = (RelativeLayout) findViewById(R.id.settings_relative);

        //consume touches on the drawer so they don't reach the content behind it
        setOnBackgroundDrawerTouchListener();

        // Must come after the row fields are assigned, since restoreSelectedDrawerTab at the end
        // of styleDrawerContent dereferences them.
        styleDrawerContent(news, mySubscriptions, sendNews, settings);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle indicator with the drawer's open or closed state once the restored view
        // state is in place after onCreate.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can refresh its indicator for the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button to open or close the drawer. Any item it does not
        // handle goes to the default handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Gives each row a click listener that deselects every row in the same varargs array, selects
     * the clicked one and dispatches it to onDrawerItemClick. Only rows passed in one call
     * deselect each other, because each listener captures that array.
     */
    private void styleDrawerContent(final RelativeLayout... relativeLayouts) {
        for (final RelativeLayout v : relativeLayouts) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (RelativeLayout item : relativeLayouts) {
                        item.setSelected(false);
                    }
                    v.setSelected(true);
                    onDrawerItemClick(v);
                }
            });
        }
        restoreSelectedDrawerTab();
    }

    private void restoreSelectedDrawerTab() {
        // For NEWS, MY_SUBSCRIPTIONS and SEND_NEWS the row is highlighted, and clicked only when no
        // restored fragment shows it (a fresh start with a "category" extra). SETTINGS and the
        // default always click the row.
        switch (currentDrawer) {
            case NEWS:
                news.setSelected(true);
                if (mainNewsFeedFragment == null) news.performClick();
                break;
            case MY_SUBSCRIPTIONS:
                mySubscriptions.setSelected(true);
                if (mySubscriptionsFragment == null) mySubscriptions.performClick();
                break;
            case SEND_NEWS:
                sendNews.setSelected(true);
                if (sendNewsFragment == null) sendNews.performClick();
                break;
            case SETTINGS:
                settings.setSelected(true);
                settings.performClick();
                break;
            default:
                //news is the default selected item
                currentDrawer = NEWS;
                news.setSelected(true);
                news.performClick();
                break;
        }
    }

    /**
     * Maps the clicked row's view id to its constant, reuses or creates that row's fragment and
     * replaces the container content with it under the fixed tag that onCreate looks up. An
     * unknown id changes nothing except closing the drawers.
     */
    public void onDrawerItemClick(View view) {
        switch (view.getId()) {
            case R.id.news_relative:
                currentDrawer = NEWS;
                // Reusing the cached instance means a fragment restored in onCreate is put back
                // rather than duplicated.
                if (mainNewsFeedFragment == null) {
                    mainNewsFeedFragment = new MainNewsFeedFragment();
                }
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, mainNewsFeedFragment, "MAIN_NEWS_FEED_FRAGMENT").commit();
                break;
            case R.id.my_subscriptions_relative:
                // Unlike the other rows, this one first pops every back stack entry (null name
                // with POP_BACK_STACK_INCLUSIVE). That drops any search, subscription or
                // categories entries over the container before the list is shown.
                currentDrawer = MY_SUBSCRIPTIONS;

                //clear the back stack
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                if (mySubscriptionsFragment == null) {
                    mySubscriptionsFragment = new SubscriptionsFragment();
                }
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, mySubscriptionsFragment, "subscriptions_fragment").commit();
                break;
            case R.id.send_news_relative:
                currentDrawer = SEND_NEWS;
                if (sendNewsFragment == null) {
                    sendNewsFragment = new SendNewsFragment();
                }
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, sendNewsFragment, "send_news_fragment").commit();
                break;
            case R.id.settings_relative:
                currentDrawer = SETTINGS;
                if (settingsFragment == null) {
                    settingsFragment = new SettingsFragment();
                }
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, settingsFragment, "settings_fragment").commit();
                break;
        }
        // Runs for every id, so clicking even the current row closes the drawer.
        mDrawerLayout.closeDrawers();
    }

    /**
     * Cancels pending Crouton messages and re-shows the action bar on phones from Jelly Bean up.
     * It then either closes the categories panel or falls back to default Back handling.
     */
    @Override
    public void onBackPressed() {
        Crouton.cancelAllCroutons();
        //the ActionBar should be shown
        if (!getResources().getBoolean(R.bool.tablet) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getSupportActionBar().show();
        }

        // The categories panel is both a fragment tagged "categories_fragment" and the top back
        // stack entry. It is removed with a slide animation in its own transaction, then the entry
        // is popped, so one Back press clears both.
        if (isCurrentFragmentCategories()) {
            Fragment categoriesFragment = getSupportFragmentManager().findFragmentByTag("categories_fragment");
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_right)
                    .remove(categoriesFragment)
                    .commit();
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the drawer row is saved. The framework restores the fragments, and onCreate finds
        // them again by tag.
        outState.putInt("currentDrawer", currentDrawer);
    }

    /**
     * Handles a submitted search query. On a landscape tablet the open categories panel is closed
     * first. A single search fragment is then reused, or added as a back stack entry named
     * "search_fragment". The drawer indicator becomes the up arrow, and the fragment loads results
     * for the query.
     */
    public void searchViewOnQueryTextSubmit(String query, SearchView searchView) {
        if (isCurrentFragmentCategories() && getResources().getBoolean(R.bool.tablet_land)) {
            this.onBackPressed();
        }

        Fragment fragment = getSupportFragmentManager().findFragmentByTag("search_fragment");

        searchView.clearFocus();
        // Only the first search adds a fragment and a back stack entry. Later queries reuse it, so
        // repeated searches leave one entry to pop.
        if (fragment == null) {
            fragment = new SearchFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "search_fragment")
                    .addToBackStack("search_fragment").commit();
        }

        //show the up button instead of the drawer icon
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        ((SearchFragment) fragment).loadNews(query, this);
    }

    @Override
    public void onNewsEntryClick(NewsEntryRow newsEntryRow) {
        // Opens the tapped entry in OpenedNewsEntryActivity, passing the row as a parcelable under
        // "news_entry_row", the key that activity reads in onCreate.
        Intent intent = new Intent(this, OpenedNewsEntryActivity.class);
        intent.putExtra("news_entry_row", newsEntryRow);
        startActivity(intent);
    }

    private void setOnBackgroundDrawerTouchListener() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.left_drawer);
        linearLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true marks every touch on the drawer panel as handled.
                return true;
            }
        });
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return mDrawerToggle;
    }

    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending Crouton messages so none are left queued for this activity after it is
        // destroyed.
        Crouton.cancelAllCroutons();

    }

    @Override
    public void onCategoryClick(Category category) {
        // Identifier MAIN_FEED loads the feed without a category filter.
        if (category.getIdentifier() == Category.MAIN_FEED) {
            mainNewsFeedFragment.loadNews(null);
        } else {
            mainNewsFeedFragment.loadNews(category);
        }
    }

    /**
     * True only when the back stack is non-empty and its top entry is named "categories_fragment".
     * For example, with entries [search_fragment, categories_fragment] the count is 2, index 1 is
     * checked and the result is true; with no entries index is -1 and the result is false.
     */
    public boolean isCurrentFragmentCategories() {
        //-1 because of 0-indexing
        int index = getSupportFragmentManager().getBackStackEntryCount() - 1;
        return index >= 0 && getSupportFragmentManager()
                .getBackStackEntryAt(index).getName().equals("categories_fragment");
    }

    @Override
    public void onNewsSubscriptionClick(String tag) {
        // Reuses one opened-subscription fragment. The first click adds it with a back stack
        // entry, and later clicks only make it load the new tag, so Back pops a single entry.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("opened_subscription_fragment");

        if (fragment == null) {
            fragment = new OpenedSubscriptionFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "opened_subscription_fragment")
                    .addToBackStack("opened_subscription_fragment").commit();
        }
        ((OpenedSubscriptionFragment) fragment).loadNews(tag, this);
    }
}
