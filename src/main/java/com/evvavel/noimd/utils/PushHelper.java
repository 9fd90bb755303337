/*
 * Registers this device for push messages about one news entry. The device id is fetched on a
 * background thread and then posted to the server's push-register call. Nothing happens when the
 * device is offline, and nothing is retried.
 */
package com.evvavel.noimd.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.evvavel.noimd.models.ResponseModel;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PushHelper {
    public static void register(final Activity activity, final long newsId) {
        if (Utils.isOnline(activity)) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // Runs off the main thread; the id it returns reaches onPostExecute on the
                    // main thread.
                    return new RegisterDeviceForPush(activity).getId();
                }

                @Override
                protected void onPostExecute(String deviceId) {
                    super.onPostExecute(deviceId);

                    // A null or empty id stops here, so no request is sent.
                    if (TextUtils.isEmpty(deviceId)) {
                        Log.e("Couldn't", "get deviceId");
                    } else {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("device_type", "android");
                        params.put("device_token", deviceId);
                        params.put("language", Utils.getLanguage(activity));
                        // The long is sent as decimal text, so 42 becomes "42".
                        params.put("news_id", "" + newsId);
                        ApiManager.noi().pushRegister(params, new Callback<ResponseModel>() {
                            @Override
                            public void success(ResponseModel responseModel, Response response) {
                                // The outcome is only logged; callers receive no result.
                                Log.e("GCM", "" + responseModel.success());
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                error.printStackTrace();
                            }
                        });
                    }
                }
            }.execute();
        }
    }
}
