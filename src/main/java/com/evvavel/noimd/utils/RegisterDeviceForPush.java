package com.evvavel.noimd.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * This device's push registration id. It is asked from the push service once and kept in the
 * preferences; asking may block, so the first call belongs off the main thread.
 */
public class RegisterDeviceForPush {

    private static final String PROPERTY_REG_ID = "push_registration_id";

    private final Activity activity;

    public RegisterDeviceForPush(Activity activity) {
        this.activity = activity;
    }

    /**
     * The kept id, or a new one from the push service; empty when the service can't be reached.
     */
    public String getId() {
        SharedPreferences preferences = activity.getSharedPreferences("com.evvavel.noimd", Context.MODE_PRIVATE);
        String id = preferences.getString(PROPERTY_REG_ID, "");
        if (id.isEmpty()) {
            try {
                id = GoogleCloudMessaging.getInstance(activity).register();
                preferences.edit().putString(PROPERTY_REG_ID, id).apply();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return id;
    }
}
