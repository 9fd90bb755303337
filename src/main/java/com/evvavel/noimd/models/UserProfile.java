/*
 * Reply to the login call: Gson fills the user id, token, avatar URL and name next to the
 * inherited success flag, and only getters are exposed.
 */
package com.evvavel.noimd.models;

import com.google.gson.annotations.SerializedName;

public class UserProfile extends ResponseModel {
    @SerializedName("id_user")
    private int userId;
    private String token;
    @SerializedName("avatar_image_url")
    private String avatarImageUrl;
    private String name;

    public int getUserId() { return userId; }
    public String getToken() { return token; }
    public String getAvatarImageUrl() { return avatarImageUrl; }
    public String getName() { return name; }
}
