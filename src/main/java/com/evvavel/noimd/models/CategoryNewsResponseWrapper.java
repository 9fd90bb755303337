/*
 * Gson target for a category's news reply: a single flash_news row plus the list of regular news
 * rows.
 */
package com.evvavel.noimd.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CategoryNewsResponseWrapper {

    @SerializedName("flash_news")
    private NewsEntryRow newsOfTheDay;


    @SerializedName("news")
    private List<NewsEntryRow> newsEntryRows;

    public NewsEntryRow getNewsOfTheDay() {
        return newsOfTheDay;
    }

    public List<NewsEntryRow> getNewsEntryRows() {
        return newsEntryRows;
    }

}
