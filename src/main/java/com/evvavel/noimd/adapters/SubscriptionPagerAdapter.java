/*
 * Supplies the fragments and tab titles of the two-page subscriptions pager. Position 0 maps to
 * the tags list, and any other position maps to comment subscriptions.
 */
package com.evvavel.noimd.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evvavel.noimd.R;
import com.evvavel.noimd.fragments.NewsSubscriptionFragment;
import com.evvavel.noimd.fragments.SubscriptionCommentsFragment;

/**
 * The two pages of My subscriptions: subscribed tags first, then comment subscriptions.
 */
public class SubscriptionPagerAdapter extends FragmentPagerAdapter {

    /**
     * Used only to resolve the title strings.
     */
    private final Context context;

    public SubscriptionPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when it holds no fragment for that position, so
        // returning a new instance here is expected.
        if (position == 0) {
            return new NewsSubscriptionFragment();
        }
        return new SubscriptionCommentsFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(position == 0 ? R.string.tags : R.string.comments);
    }
}
