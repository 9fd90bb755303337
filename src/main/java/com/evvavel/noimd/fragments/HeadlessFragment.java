/*
 * Keeps the loaded news, news of the day, search results, search query and the next page number
 * for endless loading in a fragment with no view that asks to be retained, so these survive the
 * feed fragment being recreated. Feed fragments find or add it by TAG and read and write it
 * through plain getters and setters.
 */
package com.evvavel.noimd.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;

import com.evvavel.noimd.models.NewsEntryRow;

import java.util.ArrayList;
import java.util.List;

public class HeadlessFragment extends Fragment {

    public static final String TAG = "HEADLESS_FRAGMENT";

    private List<NewsEntryRow> news;
    private List<NewsEntryRow> newsOfTheDay;
    private List<NewsEntryRow> searchNews;
    private String searchQuery;

    /**
     * Next page to request when more rows are loaded; both clear methods put it back to 2.
     */
    private int endlessPage = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Retaining the instance keeps these fields when the activity is rebuilt; an exception
            // here is dropped and the fragment works unretained.
            setRetainInstance(true);
        } catch (Exception ignore) {
        }
    }

    public void clearSearchNews() {
        searchNews = null;
        endlessPage = 2;
    }

    public void clearNews() {
        news = null;
        newsOfTheDay = null;
        endlessPage = 2;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    public List<NewsEntryRow> getSearchNews() {
        return searchNews;
    }

    public void setSearchNews(List<NewsEntryRow> searchNews) {
        this.searchNews = searchNews;
    }

    public void saveNews(ArrayList<NewsEntryRow> news,
                         ArrayList<NewsEntryRow> newsOfTheDay) {
        this.news = news;
        this.newsOfTheDay = newsOfTheDay;
    }

    /**
     * Either element of the pair may be null, for example after clearNews.
     */
    public Pair<List<NewsEntryRow>, List<NewsEntryRow>> getNewsAndNewsOfDay() {
        return new Pair<>(news, newsOfTheDay);
    }

    public List<NewsEntryRow> getNews() {
        return news;
    }

    public void setNews(List<NewsEntryRow> news) {
        this.news = news;
    }

    public List<NewsEntryRow> getNewsOfTheDay() {
        return newsOfTheDay;
    }

    public void setNewsOfTheDay(List<NewsEntryRow> newsOfTheDay) {
        this.newsOfTheDay = newsOfTheDay;
    }

    /**
     * Appends in place to the stored list, which must therefore accept addAll; if either list is
     * null, as right after clearNews, the new rows are dropped.
     */
    public void addNews(List<NewsEntryRow> news) {
        if (news != null && this.news != null) {
            this.news.addAll(news);
        }
    }

    public int getEndlessPage() {
        return endlessPage;
    }

    public void setEndlessPage(int endlessPage) {
        this.endlessPage = endlessPage;
    }

}
