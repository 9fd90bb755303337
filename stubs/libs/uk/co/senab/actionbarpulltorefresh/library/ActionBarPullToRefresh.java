// Stand-in for ActionBar-PullToRefresh's ActionBarPullToRefresh (not served by any registry):
// puts a PullToRefreshLayout (a support-v4 SwipeRefreshLayout) around a view group's children.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Entry point for setting up pull to refresh.
 */
public class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    /**
     * Collects the options, then setup() applies them to a PullToRefreshLayout.
     */
    public static class SetupWizard {
        private ViewGroup viewGroup;
        private int[] pullableIds;
        private OnRefreshListener listener;

        /**
         * The view group whose children go inside the refresh layout.
         */
        public SetupWizard insertLayoutInto(ViewGroup viewGroup) {
            this.viewGroup = viewGroup;
            return this;
        }

        /**
         * Ids of the views that must be scrolled to their top before a pull can start.
         */
        public SetupWizard theseChildrenArePullable(int... ids) {
            this.pullableIds = ids;
            return this;
        }

        /**
         * Told when a pull starts a refresh. May be left unset.
         */
        public SetupWizard listener(OnRefreshListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Moves the view group's children into the layout (inside one FrameLayout when there are
         * several) and puts the layout in their place.
         */
        public void setup(final PullToRefreshLayout layout) {
            if (viewGroup != null) {
                List<View> children = new ArrayList<>();
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    children.add(viewGroup.getChildAt(i));
                }
                viewGroup.removeAllViews();
                if (children.size() == 1) {
                    layout.addView(children.get(0), new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                } else if (children.size() > 1) {
                    FrameLayout frame = new FrameLayout(viewGroup.getContext());
                    for (View child : children) {
                        frame.addView(child, child.getLayoutParams());
                    }
                    layout.addView(frame, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                viewGroup.addView(layout, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            if (pullableIds != null) {
                final int[] ids = pullableIds;
                layout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
                    @Override
                    public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                        boolean found = false;
                        for (int id : ids) {
                            View view = parent.findViewById(id);
                            if (view != null && view.isShown()) {
                                found = true;
                                if (ViewCompat.canScrollVertically(view, -1)) {
                                    return true;
                                }
                            }
                        }
                        // Without a visible pullable view, the content itself decides.
                        return !found && child != null && ViewCompat.canScrollVertically(child, -1);
                    }
                });
            }

            final OnRefreshListener refreshListener = listener;
            if (refreshListener != null) {
                layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshListener.onRefreshStarted(layout);
                    }
                });
            }
        }
    }
}
