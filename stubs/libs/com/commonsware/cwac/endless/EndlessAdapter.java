// Stand-in for cwac-endless's EndlessAdapter (not served by any registry): shows the wrapped
// adapter's rows plus one pending row that loads more data in the background when it is shown.
package com.commonsware.cwac.endless;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a ListAdapter and adds one pending row at the end while more data may come. Showing the
 * pending row runs cacheInBackground() off the main thread, then appendCachedData() on it.
 */
public abstract class EndlessAdapter extends BaseAdapter {
    private static final String TAG = "EndlessAdapter";

    private final Context context;
    private final ListAdapter wrapped;
    private final int pendingResource;
    /**
     * Cleared for good once cacheInBackground() returns false or throws.
     */
    private boolean keepOnAppending = true;
    private boolean loading = false;

    public EndlessAdapter(Context context, ListAdapter wrapped, int pendingResource) {
        this.context = context;
        this.wrapped = wrapped;
        this.pendingResource = pendingResource;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * The view of the pending row. By default it is inflated from pendingResource.
     */
    protected View getPendingView(ViewGroup parent) {
        return LayoutInflater.from(context).inflate(pendingResource, parent, false);
    }

    /**
     * Fetches the next batch off the main thread. Returns true while more may come.
     */
    protected abstract boolean cacheInBackground() throws Exception;

    /**
     * Adds the batch fetched by cacheInBackground() to the wrapped adapter, on the main thread.
     */
    protected abstract void appendCachedData();

    private boolean isPendingRow(int position) {
        return keepOnAppending && position == wrapped.getCount();
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + (keepOnAppending ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return isPendingRow(position) ? null : wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return isPendingRow(position) ? -1 : wrapped.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isPendingRow(position) ? wrapped.getViewTypeCount() : wrapped.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isPendingRow(position) && wrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isPendingRow(position)) {
            return wrapped.getView(position, convertView, parent);
        }
        if (!loading) {
            loading = true;
            new AppendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return getPendingView(parent);
    }

    /**
     * Runs cacheInBackground(); null means it threw, which ends appending without adding data.
     */
    private class AppendTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return cacheInBackground();
            } catch (Exception e) {
                Log.w(TAG, "loading more failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Boolean more) {
            loading = false;
            keepOnAppending = more != null && more;
            if (more != null) {
                appendCachedData();
            }
            notifyDataSetChanged();
        }
    }
}
