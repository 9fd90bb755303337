package com.evvavel.noimd.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Shared helpers: settings and profile read from the preferences, connectivity, locale, image loader
 * set-up, system bars and the soft keyboard.
 */
public class Utils {

    private static final String PREFERENCES = "com.evvavel.noimd";
    private static final String AUTHORIZATION_PREFERENCES = "com.evvavel.noimd.authorization";

    /**
     * The API's language segment, "ru" or "md", as SettingsFragment stores it. Russian until the user
     * switches.
     */
    public static String getLanguage(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("language", "ru");
    }

    /**
     * Switches the context's resources to the locale of the language code ("ru" or "ro").
     */
    @SuppressWarnings("deprecation")
    public static void changeLocale(String language, Context context) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.locale = locale;
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Signed in means AuthorizationFragment has stored a token. Signing out clears the whole file.
     */
    public static boolean isAuthorized(Context context) {
        return context.getSharedPreferences(AUTHORIZATION_PREFERENCES, Context.MODE_PRIVATE).getString("token", null) != null;
    }

    /**
     * The signed-in user's name; empty when nobody is signed in.
     */
    public static String userName(Activity activity) {
        return activity.getSharedPreferences(AUTHORIZATION_PREFERENCES, Context.MODE_PRIVATE).getString("user_name", "");
    }

    /**
     * Images are shown unless the user turned them off in the settings.
     */
    public static boolean imageShown(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean("show_images", true);
    }

    /**
     * Font size in sp, 14 until the user picks 12 or 16.
     */
    public static int getFontSize(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt("font_size", 14);
    }

    /**
     * Configuration for the shared ImageLoader, with a 50 MB disk cache in the app's cache folder.
     */
    public static ImageLoaderConfiguration initImageLoader(Context context) {
        return new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .diskCacheSize(50 * 1024 * 1024)
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .build();
    }

    /**
     * Colours the status bar. It stays opaque, so content is laid out below it.
     */
    public static void enableStatusBarTint(Activity activity, int colorResource) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorResource));
        }
    }

    /**
     * The status bar is opaque (see enableStatusBarTint) and the action bar does not overlay the content,
     * so the window already lays the view out below both; it only has to fit any system window the
     * window still hands down.
     */
    public static void setInsetsForView(Activity activity, View view) {
        view.setFitsSystemWindows(true);
    }

    public static void setInsetsForFragment(Activity activity, View view) {
        setInsetsForView(activity, view);
    }

    /**
     * Like setInsetsForView; the list also scrolls through its padding instead of clipping at it.
     */
    public static void setInsetsForListFragment(Activity activity, ListView listView) {
        setInsetsForView(activity, listView);
        listView.setClipToPadding(false);
    }

    public static void setInsetsForViewPager(Activity activity, View viewPager) {
        setInsetsForView(activity, viewPager);
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void hideKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        View view = focused != null ? focused : activity.getWindow().getDecorView();
        hideKeyboardWithViews(activity, view);
    }

    public static void hideKeyboardWithViews(Activity activity, View... views) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        for (View view : views) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Activity activity, View view) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Fades an image in the first time its address is shown; later displays of the same address appear
     * at once.
     */
    public static class AnimateDisplayListener extends SimpleImageLoadingListener {

        private static final Set<String> displayedImages = Collections.synchronizedSet(new HashSet<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null && view instanceof ImageView && displayedImages.add(imageUri)) {
                FadeInBitmapDisplayer.animate(view, 500);
            }
        }
    }
}
