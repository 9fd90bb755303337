package com.evvavel.noimd.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ActionProvider;
import android.view.View;

/**
 * Provider of the share item: choosing the item offers the share intent in the system chooser.
 */
public class ShareActionProvider extends ActionProvider {

    private final Context context;
    private Intent shareIntent;

    public ShareActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    public void setShareIntent(Intent shareIntent) {
        this.shareIntent = shareIntent;
    }

    /**
     * No view of its own: the item shows its icon.
     */
    @Override
    public View onCreateActionView() {
        return null;
    }

    @Override
    public boolean onPerformDefaultAction() {
        if (shareIntent == null) {
            return false;
        }
        context.startActivity(Intent.createChooser(shareIntent, null));
        return true;
    }
}
