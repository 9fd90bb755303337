/*
 * Shows subscriptions as swipeable pages with a tab strip above them. The layout is inflated and
 * its insets applied in onCreateView. The pager adapter is built on the child fragment manager, so
 * the pages are nested in this fragment. It is attached in onActivityCreated and then linked to
 * the tabs.
 */
package com.evvavel.noimd.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evvavel.noimd.R;
import com.evvavel.noimd.adapters.SubscriptionPagerAdapter;
import com.evvavel.noimd.utils.SlidingTabLayout;
import com.evvavel.noimd.utils.Utils;

public class SubscriptionsFragment extends Fragment {
    public static final String TAG = "subscriptions_fragment";
    SlidingTabLayout slidingTabLayout;
    ViewPager viewPager;
    LinearLayout wrapperViewPager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_subscription, container, false);
        viewPager = (ViewPager) rootView.findViewById(R.id.subscription_pager);
        slidingTabLayout = (SlidingTabLayout) rootView.findViewById(R.id.sliding_tabs);
        wrapperViewPager = (LinearLayout) rootView.findViewById(R.id.wrapper_view_pager);

        // Insets go on the wrapper, so the pager and the tabs inside it shift together.
        Utils.setInsetsForView(getActivity(), wrapperViewPager);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SubscriptionPagerAdapter pagerAdapter = new SubscriptionPagerAdapter(getChildFragmentManager(), getActivity());
        // The adapter is set before the tab layout is bound to the pager.
        viewPager.setAdapter(pagerAdapter);
        slidingTabLayout.setViewPager(viewPager);
        slidingTabLayout.setBackgroundColor(Color.WHITE);
        // Every tab gets the same indicator and divider color, whatever its position.
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.actionbar_background);
            }

            @Override
            public int getDividerColor(int position) {
                return getResources().getColor(R.color.view_pager_tab_strip_bavkground);
            }
        });
    }
}
