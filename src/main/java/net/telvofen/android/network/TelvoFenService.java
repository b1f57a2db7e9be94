/*
 * Declares the TelvoFen server's HTTP calls as a Retrofit interface, with JSON answers parsed by
 * Gson into the dto classes. Login posts a form and returns a Token. The other calls carry its
 * Bearer header and return the countries, a plug, or the UserServer that a connect assigns.
 * getInstance builds one implementation per base URL and caches it in INSTANCES.
 */
package net.telvofen.android.network;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.telvofen.android.network.dto.Country;
import net.telvofen.android.network.dto.Plug;
import net.telvofen.android.network.dto.Token;
import net.telvofen.android.network.dto.UserServer;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The TelvoFen server's calls. Each call but the login takes the Authorization header first; a
 * null header is not sent.
 */
public interface TelvoFenService {

    /**
     * Interface fields are implicitly static and final, so this concurrent map is one process-wide
     * cache shared by every getInstance caller.
     */
    Map<String, TelvoFenService> INSTANCES = new ConcurrentHashMap<>();

    /**
     * Sends email and password as a form-encoded body rather than JSON.
     */
    @FormUrlEncoded
    @POST("login")
    Call<Token> login(@Field("email") String email, @Field("password") String password);

    @GET("countries")
    Call<List<Country>> getTelvoFenCountries(@Header("Authorization") String authorization);

    @GET("plugs/{id}")
    Call<Plug> viewPlug(@Header("Authorization") String authorization, @Path("id") String plugId);

    /**
     * The three connect routes differ only in their target: a server id, a region name or a
     * country name.
     */
    @POST("servers/{id}/connect")
    Call<UserServer> connectToServer(@Header("Authorization") String authorization, @Path("id") String serverId);

    @POST("regions/{name}/plug")
    Call<UserServer> plugIntoRegion(@Header("Authorization") String authorization, @Path("name") String regionName);

    @POST("countries/{name}/connect")
    Call<UserServer> connectToCountry(@Header("Authorization") String authorization, @Path("name") String countryName);

    /**
     * One instance per base URL. Callbacks run on the main thread, as Retrofit does on Android.
     */
    static TelvoFenService getInstance(String baseUrl) {
        // computeIfAbsent builds at most one client per URL even under concurrent calls, and
        // Retrofit rejects a baseUrl that does not end in a slash.
        return INSTANCES.computeIfAbsent(baseUrl, url -> new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                .build()
                .create(TelvoFenService.class));
    }
}
