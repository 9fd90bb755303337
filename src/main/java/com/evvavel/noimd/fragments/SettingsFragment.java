/*
 * Shows the app's settings and applies each change at once. Taps can switch the language between
 * two locales and restart the process, toggle image display, or pick a font size of 12, 14 or 16
 * from a dialog. Another tap wipes cached images and three news tables on a background task. The
 * one SharedPreferences handle is set in onActivityCreated, so every listener relies on that call
 * having run first. On each resume the login row is relabelled and rewired to either sign out or
 * open authorization.
 */
package com.evvavel.noimd.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.facebook.Session;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.evvavel.noimd.R;
import com.evvavel.noimd.activities.AuthorizationActivity;
import com.evvavel.noimd.activities.MainActivity;
import com.evvavel.noimd.db.NewsEntryDBHelper;
import com.evvavel.noimd.db.NewsEntryRowDBHelper;
import com.evvavel.noimd.db.NewsEntryRowSubscriptionsDBHelper;
import com.evvavel.noimd.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.sql.SQLException;

/**
 * Settings screen. Language, font size and image choices are written with commit() to the
 * "com.evvavel.noimd" preferences file under the keys "language", "font_size",
 * "show_images" and "update_categories".
 */
public class SettingsFragment extends Fragment {
    public static final String TAG = "settings_fragment";
    /*ELEMENTS*/
    private CheckedTextView showImages;
    private TextView changeLanguage;
    private TextView changeFontSize;
    private TextView clearCache;
    private TextView fontSize;
    /**
     * One view serves as both the sign-in and the sign-out row; exitBtn and authorizationBtn swap
     * its text and its click listener.
     */
    private TextView login;
    /*VARIABLES*/
    private SharedPreferences sharedPreferences;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        // Elements
        showImages = (CheckedTextView) v.findViewById(R.id.without_images);
        changeLanguage = (TextView) v.findViewById(R.id.change_language);
        changeFontSize = (TextView) v.findViewById(R.id.font_size);
        fontSize = (TextView) v.findViewById(R.id.text_size);
        clearCache = (TextView) v.findViewById(R.id.clear_cache);
        login = (TextView) v.findViewById(R.id.exit);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every listener attached below writes through this handle, so it must be assigned before
        // any of them is set.
        sharedPreferences = getActivity().getSharedPreferences("com.evvavel.noimd", Context.MODE_PRIVATE);
        // Appending "" turns the stored int size into text for the label.
        fontSize.setText(Utils.getFontSize(getActivity()) + "");

        changeLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only two languages alternate: when the current one is "ru" the locale becomes
                // "ro" and "md" is saved, and any other value leads to "ru".
                if (Utils.getLanguage(getActivity()).equals("ru")) {
                    Utils.changeLocale("ro", getActivity().getBaseContext());
                    sharedPreferences.edit().putString("language", "md").commit();
                } else {
                    Utils.changeLocale("ru", getActivity().getBaseContext());
                    sharedPreferences.edit().putString("language", "ru").commit();
                }

                // Flags that categories must be reloaded under the new language; commit() writes
                // synchronously, so both values are stored before the process restarts.
                sharedPreferences.edit().putBoolean("update_categories", true).commit();
                newMainActivityIntent();
            }
        });

        // The checkbox starts from the stored setting so that toggleShowImage, which flips the
        // view's own state, stays in step with the preference.
        showImages.setChecked(Utils.imageShown(getActivity()));
        showImages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleShowImage();
            }
        });

        changeFontSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps the stored size to its dialog row: 12 gives 0, 14 gives 1 (also used when
                // nothing is stored), 16 gives 2; any other value, say 18, hits default and leaves
                // row 0 checked.
                int selectedItemInSettings = 0;
                switch (sharedPreferences.getInt("font_size", 14)) {
                    case 12:
                        selectedItemInSettings = 0;
                        break;
                    case 14:
                        selectedItemInSettings = 1;
                        break;
                    case 16:
                        selectedItemInSettings = 2;
                        break;
                    default:
                        break;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.choose_font_size))
                        .setSingleChoiceItems(R.array.font_size, selectedItemInSettings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Each tap saves and shows the choice at once, and the OK button
                                // below only closes the dialog; tapping row 2, for example, stores
                                // 16 and sets the label to "16".
                                switch (which) {
                                    case 0:
                                        sharedPreferences.edit().putInt("font_size", 12).commit();
                                        fontSize.setText("12");
                                        break;
                                    case 1:
                                        sharedPreferences.edit().putInt("font_size", 14).commit();
                                        fontSize.setText("14");
                                        break;
                                    case 2:
                                        sharedPreferences.edit().putInt("font_size", 16).commit();
                                        fontSize.setText("16");
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        });

        clearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs off the UI thread because it wipes the image disc cache and rebuilds
                // database tables.
                new ClearCacheTask().execute();
            }
        });
    }

    private void exitBtn() {
        login.setText(getString(R.string.exit));
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete Auth Data
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.evvavel.noimd.authorization", Context.MODE_PRIVATE);
                sharedPreferences.edit().clear().commit();

                // Close FB Session
                Session session = Session.getActiveSession();
                if (session != null) {
                    session.close();
                    session.closeAndClearTokenInformation();
                }

                // Relabels the row right away so it offers sign-in without waiting for the next
                // resume.
                authorizationBtn();
            }
        });
    }

    private void authorizationBtn() {
        login.setText(getString(R.string.authorization));
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AuthorizationActivity.class));
            }
        });
    }

    /**
     * Restarts the whole process with the current activity's intent, adding "category" = SETTINGS.
     * Everything in memory is lost, which is how the new locale takes effect.
     */
    private void newMainActivityIntent() {
        Intent restartIntent = getActivity().getIntent();
        restartIntent.putExtra("category", MainActivity.SETTINGS);
        ProcessPhoenix.triggerRebirth(getContext(), restartIntent);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Paints a white background and applies the activity's insets to the fragment's view.
        view.setBackgroundColor(getResources().getColor(android.R.color.white));
        Utils.setInsetsForFragment(getActivity(), view);
    }

    /**
     * Reads the new state from the checkbox rather than from preferences, then stores it under
     * "show_images".
     */
    public void toggleShowImage() {
        boolean isChecked = !showImages.isChecked();
        showImages.setChecked(isChecked);
        sharedPreferences.edit().putBoolean("show_images", isChecked).commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Decides the login row's role on every resume, so the row reflects any sign-in done in
        // AuthorizationActivity.
        if (Utils.isAuthorized(getActivity())) {
            exitBtn();
        } else {
            authorizationBtn();
        }
    }

    /**
     * Clears the image loader's disc cache, then drops and recreates three news tables so they
     * come back empty.
     */
    private class ClearCacheTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            NewsEntryRowDBHelper newsEntryRowDBHelper;
            NewsEntryDBHelper newsEntryDBHelper;
            NewsEntryRowSubscriptionsDBHelper subscriptionsDBHelper;

            // A SQLException at any step skips the steps after it and is only printed; the message
            // in onPostExecute still appears.
            try {
                ImageLoader.getInstance().clearDiscCache();
                newsEntryRowDBHelper = NewsEntryRowDBHelper.getHelper(getActivity());
                newsEntryRowDBHelper.dropTable(newsEntryRowDBHelper.getConnectionSource(), true);
                newsEntryRowDBHelper.createTable(newsEntryRowDBHelper.getConnectionSource());

                newsEntryDBHelper = NewsEntryDBHelper.getHelper(getActivity());
                newsEntryDBHelper.dropTable(newsEntryDBHelper.getConnectionSource(), true);
                newsEntryDBHelper.createTable(newsEntryDBHelper.getConnectionSource());

                subscriptionsDBHelper = NewsEntryRowSubscriptionsDBHelper.getHelper(getActivity());
                subscriptionsDBHelper.dropTable(subscriptionsDBHelper.getConnectionSource(), true);
                subscriptionsDBHelper.createTable(subscriptionsDBHelper.getConnectionSource());
            } catch (SQLException e) {
                e.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The fragment may have been detached while the task ran; isAdded guards getActivity
            // and getResources before the message is shown.
            if (isAdded()){
                Crouton.makeText(getActivity(), getResources().getString(R.string.cash_empty), Style.INFO).show();
            }
        }
    }

}
