// Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout (not served by any registry): the
// gesture and the spinner are those of support-v4's SwipeRefreshLayout.
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;

/**
 * Layout that shows a refresh spinner when its content is pulled down. ActionBarPullToRefresh
 * sets it up.
 */
public class PullToRefreshLayout extends SwipeRefreshLayout {

    public PullToRefreshLayout(Context context) {
        super(context);
    }

    /**
     * Stops the refresh spinner.
     */
    public void setRefreshComplete() {
        setRefreshing(false);
    }
}
