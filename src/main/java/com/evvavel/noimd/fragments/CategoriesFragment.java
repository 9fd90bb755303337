/*
 * Shows the news categories as a list, with a main-feed entry always placed first, and passes the
 * chosen category to the host activity. After the activity exists, it asks Category.getCategories
 * for the list. The callback builds or refreshes a CategoriesAdapter on the UI thread, and
 * setUpDataToViews then styles the list, wires row clicks and checks the row named by the
 * "category_id" argument. A click checks the stored NewsEntryRow records for that category, then
 * either shows an offline alert or tells the activity through CategoryCallback and removes this
 * fragment.
 */
package com.evvavel.noimd.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.evvavel.noimd.R;
import com.evvavel.noimd.adapters.CategoriesAdapter;
import com.evvavel.noimd.db.NewsEntryRowDBHelper;
import com.evvavel.noimd.models.Category;
import com.evvavel.noimd.models.NewsEntryRow;
import com.evvavel.noimd.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

public class CategoriesFragment extends ListFragment {

    public static final String TAG = "categories_fragment";
    /**
     * Assigned in onActivityCreated before the callback that installs the click listener is
     * registered, so the click handler can rely on it being set.
     */
    private RuntimeExceptionDao<NewsEntryRow, Integer> newsEntryRowDao;

    /**
     * The host activity must implement this, because a row click casts getActivity() to it.
     */
    public interface CategoryCallback {
        void onCategoryClick(Category category);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Makes the list visible straight away, instead of the progress state that ListFragment
        // shows until it is told otherwise.
        setListShown(true);

        newsEntryRowDao = NewsEntryRowDBHelper.getHelper(getActivity()).getRuntimeNewsEntryRowDao();
        final SharedPreferences sharedPref = getActivity().getSharedPreferences("com.evvavel.noimd", Context.MODE_PRIVATE);

        // The callback carries a source, and only a call with source INTERNET clears the
        // "update_categories" flag.
        Category.getCategories(getActivity(), new Category.Callback() {
            @Override
            public void onCategoryReceived(final List<Category> categories, int source) {

                // The callback can arrive after the fragment is detached; without this guard,
                // getString and getActivity below would fail.
                if (isAdded()) {
                    //we adding Main feed category object
                    Category mainFeed = new Category();
                    mainFeed.setTitle(getString(R.string.main_feed));
                    // An identifier of MAIN_FEED marks the main feed. A "category_id" argument of
                    // MAIN_FEED selects it in setUpDataToViews.
                    mainFeed.setIdentifier(Category.MAIN_FEED);

                    // Inserting at index 0 changes the caller's list and makes the main feed row
                    // 0. For example, 4 fetched categories become 5 rows.
                    categories.add(0, mainFeed);
                    if (categories.size() != 1) { //a single element would be only our mainFeed Category object
                        // The adapter is filled only when none exists yet, when its row count
                        // differs from the new size, or when "update_categories" is set. For
                        // example, an adapter of 5 rows and a new list of 5 is skipped unless the
                        // flag is true.
                        if (getListView().getAdapter() == null || getListView().getAdapter().getCount() != categories.size() || sharedPref.getBoolean("update_categories", false)) {
                            if (source == Category.INTERNET)
                                sharedPref.edit().putBoolean("update_categories", false).commit();
                            // The adapter and views are changed only on the UI thread.
                            // runOnUiThread runs the block at once if it is already on that
                            // thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getListAdapter() == null) {
                                        setListAdapter(new CategoriesAdapter(categories, getActivity()));

                                    } else {
                                        ((CategoriesAdapter) getListAdapter()).refreshAdapter(categories);
                                    }
                                    setUpDataToViews(categories);
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Fetch inset from activity and set it to the view
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Utils.setInsetsForFragment(getActivity(), view);
    }

    /**
     * Runs after every fill of the adapter, so the click listener is replaced each time with one
     * that holds the latest list.
     */
    private void setUpDataToViews(final List<Category> categories) {
        ListView list = getListView();
        list.setDividerHeight(0);
        list.setSelector(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        list.setBackgroundColor(getResources().getColor(R.color.white));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Crouton.cancelAllCroutons();
                // The row position indexes categories directly because this list has no header
                // views.
                List<NewsEntryRow> newsEntryRows = newsEntryRowDao.queryForEq("categoryId", categories.get(position).getIdentifier());

                // The alert is shown only when the device is offline and nothing is stored for the
                // category. If either condition fails, the click proceeds.
                if (!Utils.isOnline(getActivity()) && newsEntryRows.size() == 0) {
                    Crouton.makeText(getActivity(), getString(R.string.no_internet_connection), Style.ALERT).show();
                } else {
                    ((CategoryCallback) getActivity()).onCategoryClick(categories.get(position));
                    // Removes this fragment with a slide animation, then pops the back stack, so
                    // the screen returns to what was under it.
                    getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_right).remove(CategoriesFragment.this).commit();
                    getActivity().getSupportFragmentManager().popBackStack();

                }
            }
        });
        list.requestFocusFromTouch();
        list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // getArguments() must not be null here, and a missing key reads as 0. The loop checks only
        // the first matching row, and checks none if no identifier matches.
        int categoryToSelect = getArguments().getInt("category_id");
        for (int i = 0; i < categories.size(); i++) {
            if (categoryToSelect == categories.get(i).getIdentifier()) {
                getListView().setItemChecked(i, true);
                getListView().setSelection(i);
                break;
            }
        }
    }

}
