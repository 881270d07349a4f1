package app.norvinia.ps2.user

import app.norvinia.ps2.norvinia.models.User
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Интерфейс UserApi является фасадом для взаимодействия с API пользователя.
 * Он инкапсулирует детали реализации Retrofit и OkHttp и предоставляет
 * единую точку доступа для всех сетевых операций, связанных с пользователем.
 */
interface UserApi {

    /**
     * Authorize using Google SignIn tokens.
     *
     * @param idToken The Google ID token.
     * @param accessToken The Google access token.
     * @param xId Optional X ID.
     * @param notifyToken Optional notification token.
     * @param lang The user's language.
     * @param device Information about the user's device.
     * @param countryCode The user's country code.
     * @return A call that resolves to AuthResponse.
     */
    @FormUrlEncoded
    @POST("auth/google")
    fun authGoogle(
        @Field("id_token") idToken: String? = null,
        @Field("access_token") accessToken: String? = null,
        @Field("x_id") xId: String? = null,
        @Field("notify_token") notifyToken: String? = null,
        @Field("lang") lang: String? = null,
        @Field("device") device: String? = null,
        @Field("country_code") countryCode: String? = null
    ): Call<AuthResponse>

    /**
     * Update user's notification token and metadata.
     */
    @FormUrlEncoded
    @POST("notify-token")
    fun setNotifyToken(
        @Field("notify_token") notifyToken: String,
        @Field("lang") lang: String? = null,
        @Field("device") device: String? = null
    ): Call<NotifyTokenResponse>

    /**
     * Set a subscription for the authenticated user.
     */
    @FormUrlEncoded
    @POST("subscription")
    fun setSubscription(@Field("sub") sub: String): Call<SubscriptionResponse>

    /**
     * Update the authenticated user's username.
     */
    @FormUrlEncoded
    @POST("username")
    fun setUsername(@Field("username") username: String): Call<UsernameResponse>

    /**
     * Get a public profile by Google ID.
     */
    @GET("{googleId}")
    fun getPublicProfile(@Path("googleId") googleId: String): Call<User>

    /**
     * Get a list of a user's games.
     */
    @GET("{googleId}/games")
    fun getUserGames(@Path("googleId") googleId: String): Call<UserGamesResponse>

    /**
     * Get a list of reviews written by a user.
     */
    @GET("{googleId}/reviews")
    fun getUserReviews(@Path("googleId") googleId: String): Call<UserReviewsResponse>

    /**
     * Follow a user by their Google ID.
     */
    @FormUrlEncoded
    @POST("follow")
    fun follow(@Field("google_id") googleId: String): Call<FollowResponse>

    /**
     * Unfollow a user by their Google ID.
     */
    @FormUrlEncoded
    @POST("unfollow")
    fun unfollow(@Field("google_id") googleId: String): Call<FollowResponse>

    /**
     * Check if the authenticated user is following another user.
     */
    @GET("following/{googleId}")
    fun isFollowing(@Path("googleId") googleId: String): Call<FollowResponse>

    /**
     * Get the current server time.
     */
    @GET("time")
    fun serverTime(): Call<ServerTimeResponse>

    /**
     * Log out the authenticated user.
     */
    @POST("logout")
    fun logout(@Header("Authorization") bearer: String): Call<SuccessResponse>

    /**
     * Get the Boost Ad ending time.
     */
    @GET("my_boost_end_at")
    fun myBoostEndAt(): Call<BoostEndResponse>

    /**
     * Status of the authenticated user's subscription; expires_at is passed through unparsed as a
     * string.
     */
    @GET("subscription/status")
    fun getSubscriptionStatus(): Call<SubscriptionStatusResponse>

    /**
     * Sends the code form-encoded as the "code" field.
     */
    @FormUrlEncoded
    @POST("subscription/redeem")
    fun redeemSubscriptionCode(@Field("code") code: String): Call<RedeemSubscriptionResponse>

    /**
     * Activate Boost Ad for the authenticated user.
     */
    @POST("boost/ad")
    fun activateAdBoost(): Call<BoostAdResponse>

    /**
     * Get current season information.
     *
     * @param limit Number of items to return.
     * @param countryCode Optional country code.
     */
    @GET("season")
    fun getSeason(
        @Query("limit") limit: Int = 175,
        @Query("country_code") countryCode: String? = null
    ): Call<SeasonResponse>

    /**
     * Post playtime statistics.
     *
     * @param timeMs Time spent in milliseconds.
     */
    @FormUrlEncoded
    @POST("playtime")
    fun playtime(@Field("time_ms") timeMs: Long): Call<PlaytimeResponse>

    /**
     * Post playtime for multiple games at once.
     */
    @POST("games/playtime")
    fun gamesPlaytime(@Body body: GamesPlaytimeBody): Call<GamesPlaytimeResponse>

    /**
     * Add games to user's profile.
     */
    @POST("games")
    fun addGames(@Body body: GameIdsBody): Call<AddGamesResponse>

    /**
     * Remove games from user's profile.
     */
    @POST("remover-game")
    fun removeGames(@Body body: GameIdsBody): Call<RemoveGamesResponse>

    /**
     * Get game name translation.
     */
    @GET("game/{gameId}/name")
    fun getGameName(
        @Path("gameId") gameId: Int,
        @Query("lang") lang: String?
    ): Call<GameNameResponse>

    /**
     * History of seasons for the authenticated user.
     */
    @GET("seasons/history")
    fun getSeasonsHistory(): Call<SeasonsHistoryResponse>

    /**
     * The rank returned here can be stored in UserMutables.seasonRank, which is nullable.
     */
    @GET("season/rank")
    fun getSeasonRank(): Call<SeasonRankResponse>

    /**
     * extended is sent as an integer flag, 1 by default; limit defaults to 50.
     */
    @GET("notifications")
    fun getNotifications(
        @Query("limit") limit: Int = 50,
        @Query("extended") extended: Int = 1
    ): Call<NotificationsResponse>

    /**
     * Sends a POST with no body; the server decides which notifications become viewed.
     */
    @POST("notifications/viewed")
    fun markNotificationsViewed(): Call<SuccessResponse>

    /**
     * Holds one shared Retrofit and OkHttp stack for all user endpoints.
     */
    companion object {
        // Endpoint paths have no leading slash, so they resolve under this base. For example,
        // "follow" becomes <base>/follow. That depends on the trailing slash here. The user
        // server's address comes from the system property norvinia.user.url (runs and tests point
        // it at the stand-in on this machine).
        val BASE_URL: String
            get() = (System.getProperty("norvinia.user.url") ?: "http://127.0.0.1:8091/").let { if (it.endsWith("/")) it else "$it/" }

        // Adapters are matched by exact type, so both the primitive and the boxed Boolean are
        // registered. Non-null fields use the primitive and nullable ones use the boxed type.
        val gson: Gson by lazy {
            GsonBuilder()
                .registerTypeAdapter(Boolean::class.javaPrimitiveType, NumericBooleanAdapter)
                .registerTypeAdapter(Boolean::class.java, NumericBooleanAdapter)
                .create()
        }

        // Every request from create() goes through AuthInterceptor. Calls give up after 15 s when
        // connecting, or 20 s when reading or writing.
        private val client: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .addInterceptor(AuthInterceptor)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .build()
        }

        // Built on the first create() call; later calls return this same instance until the
        // base URL setting changes.
        private var api: UserApi? = null
        private var apiBase: String? = null

        /**
         * Factory method to get the singleton instance of the UserApi.
         */
        @Synchronized
        fun create(): UserApi {
            val base = BASE_URL
            if (api == null || apiBase != base) {
                api = Retrofit.Builder()
                    .client(client)
                    .baseUrl(base)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build()
                    .create(UserApi::class.java)
                apiBase = base
            }
            return api!!
        }
    }
}
