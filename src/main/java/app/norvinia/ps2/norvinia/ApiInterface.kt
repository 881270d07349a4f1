package app.norvinia.ps2.norvinia

import app.norvinia.ps2.norvinia.models.Category
import app.norvinia.ps2.norvinia.models.Game
import app.norvinia.ps2.norvinia.models.GameRateResponse
import app.norvinia.ps2.norvinia.models.GameReviewResponse
import app.norvinia.ps2.norvinia.models.GamesResponse
import app.norvinia.ps2.norvinia.models.RemoteSettings
import app.norvinia.ps2.norvinia.models.UserStatus
import app.norvinia.ps2.norvinia.models.UserTimePlayingResponse
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import java.util.concurrent.TimeUnit

/** The game server: catalogue, reviews, remote settings, cheats and legacy play time. */
interface ApiInterface {
    @GET("categories")
    fun getCategories(): Call<List<Category>>

    @GET("game/{id}")
    fun getGame(@Path("id") id: Int, @Query("lang") lang: String): Call<Game>

    /** "Recently added" games, one page at a time (page 1 first). */
    @GET("games")
    fun getGames(@Query("page") page: Int, @Query("lang") lang: String): Call<GamesResponse>

    @GET("games")
    fun getCategoryGames(
        @Query("category") category: Int,
        @Query("page") page: Int,
        @Query("lang") lang: String
    ): Call<GamesResponse>

    @GET("games/popular")
    fun getPopularGames(@Query("lang") lang: String): Call<GamesResponse>

    @GET("games/recommended")
    fun getRecommendedGames(@Query("lang") lang: String): Call<GamesResponse>

    @GET("games/search")
    fun searchGames(
        @Query("q") query: String,
        @Query("page") page: Int,
        @Query("lang") lang: String
    ): Call<GamesResponse>

    /** Reviews of a game; the ones of [userId] come marked as mine. */
    @GET("rates")
    fun getRates(@Query("user_id") userId: String, @Query("game_id") gameId: Int): Call<GameReviewResponse>

    @GET("rate")
    fun getRate(@Query("user_id") userId: String, @Query("rating_id") ratingId: Int): Call<GameRateResponse>

    /** Adds the user's review of a game, or replaces the one already sent. */
    @FormUrlEncoded
    @POST("rates")
    fun sendRate(
        @Field("user_id") userId: String,
        @Field("game_id") gameId: Int,
        @Field("stars") stars: Int,
        @Field("comment") comment: String,
        @Field("name") name: String,
        @Field("image_url") imageUrl: String
    ): Call<GameRateResponse>

    @GET("settings")
    fun getRemoteSettings(): Call<RemoteSettings>

    /** A push notification was opened (MyFirebaseMessagingService.registerNotificationClick). */
    @FormUrlEncoded
    @POST("notifications/click")
    fun registerNotificationClick(@Field("notification_id") notificationId: Int): Call<ResponseBody>

    /** Raw .pnach text of the community cheats of a disc serial; 404 when there are none. */
    @GET("cheats/{serial}")
    fun getCommunityCheats(@Path("serial") serial: String): Call<ResponseBody>

    @GET("cheats/crc/{crc}")
    fun getCommunityCheatsByCrc(@Path("crc") crc: String): Call<ResponseBody>

    @FormUrlEncoded
    @POST("user/time_playing")
    fun setUserTimePlaying(
        @Field("time_ms") timeMs: Long,
        @Field("secret") secret: String,
        @Field("google_id") googleId: String
    ): Call<UserTimePlayingResponse>

    /** Served beside the online-users service ([socketio]). */
    @GET("users/status/{userId}")
    fun getUserStatus(@Path("userId") userId: String): Call<UserStatus>

    companion object {
        /** Game server address; runs and tests point it at this machine. */
        val baseUrl: String
            get() = System.getProperty("norvinia.api.url") ?: "http://127.0.0.1:8089/"

        /** HTTP side of the online-users service (the game server unless set apart). */
        val socketioUrl: String
            get() = System.getProperty("norvinia.socketio.url") ?: baseUrl

        private val client by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build()
        }
        private val apis = HashMap<String, ApiInterface>()

        fun create(): ApiInterface = forUrl(baseUrl)

        fun socketio(): ApiInterface = forUrl(socketioUrl)

        @Synchronized
        private fun forUrl(url: String): ApiInterface {
            val base = if (url.endsWith("/")) url else "$url/"
            return apis.getOrPut(base) {
                Retrofit.Builder()
                    .baseUrl(base)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiInterface::class.java)
            }
        }
    }
}
