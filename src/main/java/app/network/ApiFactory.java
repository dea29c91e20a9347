/*
 * Builds Retrofit HttpApi instances over one shared OkHttpClient: plain, with an AuthInterceptor
 * made from a Context, or with a caller-supplied Authenticator and Interceptor. Every create
 * method sets the client and base URL on one static Retrofit.Builder and then builds, so the
 * builder keeps whatever the last call set.
 */
package app.network;

import android.content.Context;

import app.api.AuthInterceptor;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class ApiFactory {

    private static final Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
    private static final OkHttpClient okHttpClient =  new OkHttpClient();

    public static HttpApi create(String baseUrl) {
        Retrofit retrofit = retrofitBuilder.client(okHttpClient).baseUrl(baseUrl).build();
        return retrofit.create(HttpApi.class);
    }

    public static HttpApi createWithContext(String baseUrl, Context context) {
        // newBuilder derives a client that shares the base client's connection pool and
        // dispatcher, and adds only this call's interceptor.
        OkHttpClient newHttpClient =  okHttpClient.newBuilder()
                .addInterceptor(new AuthInterceptor(context))
                .build();

        Retrofit retrofit = retrofitBuilder.client(newHttpClient).baseUrl(baseUrl).build();
        return retrofit.create(HttpApi.class);
    }

    public static HttpApi createWithOptions(String baseUrl, Authenticator authenticator, Interceptor interceptor) {
        OkHttpClient newHttpClient =  okHttpClient.newBuilder()
                .authenticator(authenticator)
                .addInterceptor(interceptor)
                .build();

        Retrofit retrofit = retrofitBuilder.client(newHttpClient).baseUrl(baseUrl).build();
        return retrofit.create(HttpApi.class);
    }
}
