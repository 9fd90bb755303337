// Stand-in for ActionBar-PullToRefresh's OnRefreshListener (not served by any registry).
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

/**
 * Told when the user has pulled to refresh.
 */
public interface OnRefreshListener {
    void onRefreshStarted(View view);
}
