/*
 * Base for API replies, holding the server's success flag as filled by Gson.
 */
package com.evvavel.noimd.models;

public class ResponseModel {
    private boolean success;

    public boolean success() {
        return success;
    }
}
