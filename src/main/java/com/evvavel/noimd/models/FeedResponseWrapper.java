/*
 * Gson target with two lists: news-of-the-day rows from news_of_day and the regular rows from
 * news.
 */
package com.evvavel.noimd.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * News feed main screen model
 */
public class FeedResponseWrapper {

    @SerializedName("news_of_day")
    private List<NewsEntryRow> newsOfTheDay;


    @SerializedName("news")
    private List<NewsEntryRow> newsEntryRows;

    public List<NewsEntryRow> getNewsOfTheDay() {
        return newsOfTheDay;
    }

    public List<NewsEntryRow> getNewsEntryRows() {
        return newsEntryRows;
    }

}
