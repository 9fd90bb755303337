/*
 * Builds one Retrofit REST client when the class loads and hands out its NoiService proxy through
 * noi(), so every caller shares one endpoint and adapter. Methods that take a Callback return at
 * once and deliver the parsed reply to it later. Methods that return a wrapper block the calling
 * thread until the reply has been parsed. Path segments are filled from the arguments; for
 * example, newsWithPage("ru", "5", 2) requests /ru/category/5?page=2.
 */
package com.evvavel.noimd.utils;

import com.evvavel.noimd.models.AddCommentResponse;
import com.evvavel.noimd.models.CategoriesResponseWrapper;
import com.evvavel.noimd.models.CategoryNewsResponseWrapper;
import com.evvavel.noimd.models.FeedResponseWrapper;
import com.evvavel.noimd.models.NewsEntry;
import com.evvavel.noimd.models.ResponseModel;
import com.evvavel.noimd.models.UserProfile;
import com.evvavel.noimd.models.VoteCommentResponse;

import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public class ApiManager {

	/**
	 * The system property noimd.api.url points the app at another server (the stub API on this machine).
	 */
	public static final String API_URL = System.getProperty("noimd.api.url", "https://api.news-portal.example/");

	/**
	 * Logging is off, so requests and replies never reach the log. The endpoint is fixed once
	 * API_URL is read at class load, so setting the property after that has no effect.
	 */
	private static RestAdapter restAdapter = new RestAdapter.Builder()
			.setEndpoint(API_URL)
			.setLogLevel(RestAdapter.LogLevel.NONE).build();

	private static NoiService noiService = restAdapter
            .create(NoiService.class);

    /**
     * Returns the same proxy every time; no new adapter is built per call.
     */
    public static NoiService noi() {
        return noiService;
    }

    public static interface NoiService {
        @GET("/{language}/home")
        void mainFeed(
                @Path("language") String language,
                Callback<FeedResponseWrapper> feed);

        /**
         * Requests /{language}/{id} with no "category" segment, unlike categoryFeed below.
         */
        @GET("/{language}/{id}")
        void videoAnalytics(
                @Path("language") String language,
                @Path("id") String id,
                Callback<CategoryNewsResponseWrapper> feed
        );

        /**
         * Same path shape as videoAnalytics, with the page number added as a query parameter.
         */
        @GET("/{language}/{category}")
        FeedResponseWrapper videoAnalyticsWithPage(
                @Path("language") String language,
                @Path("category") String category,
                @Query("page") int page
        );

        @GET("/{language}/category/{id}")
        void categoryFeed(
                @Path("language") String language,
                @Path("id") String id,
                Callback<CategoryNewsResponseWrapper> feed
        );

        @GET("/{language}/news/{id}")
        void newsEntry(
                @Path("language") String language,
                @Path("id") String id,
                Callback<NewsEntry> feed
        );

        @GET("/{language}/search/{query}")
        void search(
                @Path("language") String language,
                @Path("query") String query,
                Callback<FeedResponseWrapper> feed
        );

        /**
         * Same path as search; page selects a later slice of the same results.
         */
        @GET("/{language}/search/{query}")
        FeedResponseWrapper searchWithPage(
                @Path("language") String language,
                @Path("query") String query,
                @Query("page") int page
        );

        @GET("/{language}/category/{category}")
        FeedResponseWrapper newsWithPage(
                @Path("language") String language,
                @Path("category") String category,
                @Query("page") int page
        );

        /**
         * Every value travels in the path, and status is sent as its decimal text.
         */
        @GET("/{lang}/rate/id_comment/{id_comment}/id_user/{id_user}/status/{status}")
        void setRatingToComment(
                @Path("lang") String lang,
                @Path("id_comment") String idComment,
                @Path("id_user") String idUser,
                @Path("status") int status,
                Callback<VoteCommentResponse> response
        );

        @GET("/{lang}/tags/{tag}")
        void tagsFeed(
                @Path("lang") String lang,
                @Path("tag") String tag,
                Callback<FeedResponseWrapper> feed
        );

        @GET("/{lang}/tags/{tag}")
        FeedResponseWrapper tagsFeedWithPage(
                @Path("lang") String lang,
                @Path("tag") String tag,
                @Query("page") int page
        );

        @GET("/{language}/categories")
        void categories(
                @Path("language") String language,
                Callback<CategoriesResponseWrapper> categories
        );

        /**
         * Form-encoded POST in which each map entry becomes one form field.
         */
        @FormUrlEncoded
        @POST("/{language}/addcomment")
        void addComment(
                @Path("language") String language,
                @FieldMap Map<String, String> params,
                Callback<AddCommentResponse> response
        );

        /**
         * Always posts to /ru, whatever language the app uses. Credentials go as the form fields
         * login and password.
         */
        @FormUrlEncoded
        @POST("/ru/login")
        void authorization(
                @Field("login") String username,
                @Field("password") String password,
                Callback<UserProfile> userProfile
        );

        /**
         * Also fixed to /ru; PushHelper fills the map.
         */
        @FormUrlEncoded
        @POST("/ru/push-register")
        void pushRegister(
                @FieldMap Map<String, String> params,
                Callback<ResponseModel> responseModelCallback
        );
    }
}
