package com.jalviren.customer.API;

import android.os.Handler;
import android.os.Looper;

import com.jalviren.customer.Retrofit.Api2;
import com.jalviren.customer.UserApplication;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClientApi {

    private static final String BASE_URL = "https://rides.example/";
    // One client per base as rewritten by the API setting, so a changed setting gets a new client.
    private static final Map<String, RetrofitClientApi> instances = new HashMap<>();

    private final Api2 api;

    private RetrofitClientApi(String baseUrl) {
        // Full URLs passed to a call go through the API setting as well.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    return chain.proceed(request.newBuilder()
                            .url(UserApplication.apiUrl(request.url().toString())).build());
                })
                .build();
        api = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                // Answers come on the main thread, as Retrofit delivers them on Android.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Api2.class);
    }

    public static RetrofitClientApi getInstance() {
        return getInstance(BASE_URL);
    }

    public static synchronized RetrofitClientApi getInstance(String baseUrl) {
        String base = UserApplication.apiUrl(baseUrl);
        RetrofitClientApi client = instances.get(base);
        if (client == null) {
            client = new RetrofitClientApi(base);
            instances.put(base, client);
        }
        return client;
    }

    public Api2 getApi() {
        return api;
    }
}
