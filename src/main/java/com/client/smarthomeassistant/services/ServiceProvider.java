package com.client.smarthomeassistant.services;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * HTTP clients for the HA server: the websocket client and the REST API (base URL such as
 * http://host:8123).
 */
public class ServiceProvider {
    private static OkHttpClient mWebSocketClient;
    private static final OkHttpClient mRestClient = new OkHttpClient();

    public interface RawApiService {
        @GET("api/states")
        Call<String> rawStates(@Header("Authorization") String auth);
    }

    public interface ApiService {
        /**
         * minimal_response: the history entries after the first carry only state and last_changed,
         * which is all the charts read.
         */
        @GET("api/history/period/{start}")
        Call<ArrayList<ArrayList<Entity>>> getHistory(@Header("Authorization") String auth, @Path("start") String start,
                                                      @Query("filter_entity_id") String entity, @Query("end_time") String end,
                                                      @Query("minimal_response") String minimal);

        @GET("api/states/{id}")
        Call<Entity> getState(@Header("Authorization") String auth, @Path("id") String id);
    }

    /**
     * Shared by every websocket; no read timeout, since the socket may stay silent for long.
     */
    public static synchronized OkHttpClient getWebSocketOkHttpClientInstance() {
        if (mWebSocketClient == null)
            mWebSocketClient = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
        return mWebSocketClient;
    }

    private static Retrofit Build(String url, retrofit2.Converter.Factory converter) {
        return new Retrofit.Builder()
                .baseUrl(url.endsWith("/") ? url : url + "/")
                .client(mRestClient)
                .addConverterFactory(converter)
                .build();
    }

    public static RawApiService getRawApiService(String url) {
        return Build(url, ScalarsConverterFactory.create()).create(RawApiService.class);
    }

    public static ApiService getApiService(String url) {
        return Build(url, GsonConverterFactory.create(CommonUtil.GSON)).create(ApiService.class);
    }
}
