/*
 * Declares a Retrofit service with one GET and one POST; each takes the URL and a header map per
 * call and returns the raw, unparsed response body.
 */
package app.network;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface HttpApi {

    @GET
    Call<ResponseBody> fetchUrl(@Url String url, @HeaderMap Map<String, String> headers);

    @POST
    Call<ResponseBody> postUrl(@Url String url, @HeaderMap Map<String, String> headers, @Body RequestBody body);
}
