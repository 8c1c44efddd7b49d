/*
 * Declares the three HTTP endpoints as a Retrofit interface, relative to the base URL given to
 * ForecaWebClient. Login sends user and password as query parameters. Capabilities and tile
 * requests carry the Authorization header. The tile path embeds zoom, x, y, the formatted time and
 * id in that order, and its body is streamed.
 */
package rs.weather.radar.foreca;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

import okhttp3.ResponseBody;

import rs.weather.radar.foreca.model.AuthenticationData;
import rs.weather.radar.foreca.model.CapabilitiesData;

public interface ForecaWebService {
    @POST("authorize/token")
    retrofit2.Call<AuthenticationData> authorize(@Query("user") String user, @Query("password") String password);

    @GET("api/v1/capabilities")
    retrofit2.Call<CapabilitiesData> fetchCapabilities(@Header("Authorization") String authorization);

    @GET("api/v1/image/tile/{z}/{x}/{y}/{time}/{id}")
    @Streaming
    retrofit2.Call<ResponseBody> fetchTile(@Path("z") int zoom, @Path("x") int x, @Path("y") int y, @Path("time") String time, @Path("id") int id, @Header("Authorization") String authorization);
}
