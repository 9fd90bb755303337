/*
 * Sends the typed login and password to the API when sign-in is tapped, then reacts to the
 * asynchronous answer. onCreateView keeps both fields so that authorize can read their text at tap
 * time. The callback tells two cases apart: an answer whose success flag is false gets the
 * wrong-credentials message, and a request failure gets the connection message.
 */
package com.evvavel.noimd.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evvavel.noimd.R;
import com.evvavel.noimd.models.UserProfile;
import com.evvavel.noimd.utils.ApiManager;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Login form. A successful login stores the profile in the "com.evvavel.noimd.authorization"
 * preferences and closes the activity; a refused one says so and keeps the form.
 */
public class AuthorizationFragment extends Fragment {

    private EditText login;
    private EditText password;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_authorization, container, false);
        login = (EditText) v.findViewById(R.id.login);
        password = (EditText) v.findViewById(R.id.password);
        v.findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                authorize();
            }
        });
        return v;
    }

    private void authorize() {
        // The field text is read at the moment of the tap. The answer arrives later, possibly
        // after the user has left the screen.
        ApiManager.noi().authorization(login.getText().toString(), password.getText().toString(), new Callback<UserProfile>() {
            @Override
            public void success(UserProfile userProfile, Response response) {
                // Once the fragment is detached, getActivity() returns null, so the callback stops
                // before touching it.
                if (!isAdded()) return;
                if (userProfile.success()) {
                    // token is what Utils.isAuthorized checks; user_name and user_avatar_url sign comments.
                    getActivity().getSharedPreferences("com.evvavel.noimd.authorization", Context.MODE_PRIVATE).edit()
                            .putString("token", userProfile.getToken())
                            .putString("user_name", userProfile.getName())
                            .putString("user_avatar_url", userProfile.getAvatarImageUrl())
                            .commit();
                    // commit writes synchronously, so the token is stored before the activity
                    // finishes and any later isAuthorized check finds it.
                    getActivity().finish();
                } else {
                    Crouton.makeText(getActivity(), R.string.wrong_login_or_password, Style.ALERT).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Every RetrofitError gets the connection message, whether it is a network error
                // or an HTTP error status.
                if (isAdded()) {
                    Crouton.makeText(getActivity(), R.string.check_your_internet_connection, Style.ALERT).show();
                }
            }
        });
    }
}
