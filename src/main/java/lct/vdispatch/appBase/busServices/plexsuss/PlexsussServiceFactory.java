/*
 * Builds a Retrofit client for the PlexussService interface that sends JSON and no-cache headers
 * on every request, plus whatever identity values the given Principal holds. The header
 * interceptor is attached to a new OkHttpClient. Retrofit uses that client with the company base
 * URL and the shared Gson converter. The interceptor keeps a reference to the principal and reads
 * its fields each time a request goes out, not when create is called.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import android.text.TextUtils;

import java.io.IOException;

import lct.vdispatch.appBase.CompanyConfig;
import lct.vdispatch.appBase.busServices.GsonFactory;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PlexsussServiceFactory {


    public static PlexussService create(final Principal principal) {
        Interceptor headerInt = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder builder = chain.request().newBuilder()
                        .header("Content-type", "application/json")
                        .header("Cache-control", "no-cache");
                // A null principal sends only the two fixed headers.
                if (principal != null) {
                    // Each identity header is added only when its value is non-empty, so blank
                    // fields send no header rather than an empty one.
                    if (!TextUtils.isEmpty(principal.device_id)) {
                        builder.header("device_id", principal.device_id);
                    }
                    if (!TextUtils.isEmpty(principal.access_token)) {
                        builder.header("access_token", principal.access_token);
                    }
                    // A user_id of zero counts as absent, and no user_id header is sent.
                    if (principal.user_id != 0) {
                        builder.header("user_id", String.valueOf(principal.user_id));
                    }
                    if (!TextUtils.isEmpty(principal.client_id)) {
                        builder.header("client_id", principal.client_id);
                    }
                }
                return chain.proceed(builder.build());
            }
        };
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(headerInt)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(CompanyConfig.BASE_URL_COMPANY)
                .addConverterFactory(GsonConverterFactory.create(GsonFactory.create()))
                .client(okHttpClient)
                .build();

        return retrofit.create(PlexussService.class);
    }

}
