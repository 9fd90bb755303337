/*
 * Shows the authorization screen: a portrait-locked activity with a tinted status bar and a hidden
 * action bar, hosting one AuthorizationFragment that fills its content area.
 */
package com.evvavel.noimd.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.evvavel.noimd.R;
import com.evvavel.noimd.fragments.AuthorizationFragment;
import com.evvavel.noimd.utils.Utils;

public class AuthorizationActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.enableStatusBarTint(AuthorizationActivity.this, R.color.actionbar_background);

        getSupportActionBar().hide();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it itself, so adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            AuthorizationFragment authorizationFragment = new AuthorizationFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, authorizationFragment).commit();
        }

    }

}
