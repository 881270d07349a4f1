package app.norvinia.ps2.user

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.AppSettings
import app.norvinia.ps2.norvinia.LoginWithGoogle
import app.norvinia.ps2.norvinia.PremiumManager
import app.norvinia.ps2.norvinia.SharedPreferencesManager
import app.norvinia.ps2.norvinia.SubscriptionCodeManager
import app.norvinia.ps2.norvinia.models.User
import app.norvinia.ps2.user.dialogs.SetUsernameDialogController
import app.norvinia.ps2.user.playtime.PlaytimeSender
import app.norvinia.ps2.user.views.PlanEnsign
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Fachada do módulo de usuário: login Google, sessão, perfil, notificações, follow,
 * plano e temporada.
 */
object UserService {

    private const val TAG_AUTH = "USER_AUTH"

    /** Client id web do Google usado no login. */
    fun serverClientId(context: Context): String =
        context.getString(R.string.google_web_client_id).trim()

    /** Carrega a sessão salva e o usuário em cache. Com sessão, atualiza perfil e assinatura;
     *  sem sessão, tenta restaurar em silêncio. Por fim envia o tempo de jogo pendente. */
    fun init(context: Context) {
        SessionManager.load(context)
        val user = AppSettings.getUser(context)
        if (user != null) {
            // With no cached user, the user already in memory is kept.
            UserMutables.setUser(user)
        }
        if (SessionManager.hasSession()) {
            // The profile is fetched only when the cached user has a non-blank googleId.
            user?.googleId?.takeIf { it.isNotBlank() }?.let { fetchPublicProfile(context, it) }
            syncSubscription(context)
            SubscriptionCodeManager.refreshStatus(context)
            GamesSync.syncPending(context)
            refreshUnreadNotifications(context)
            // A won prize that is still unredeemed becomes the pending reminder (PrizeWonDialog).
            getNotifications { PrizeReminder.onNotifications(context, it) }
        } else {
            tryRestoreSession(context)
        }
        // Pending playtime is sent whether or not there is a session.
        PlaytimeSender.trySendPending(context)
    }

    /** Login com id_token do Google: troca por uma sessão no backend e guarda o usuário devolvido. */
    fun loginWithIdToken(
        context: Context,
        idToken: String,
        onLogin: ((User?) -> Unit)? = null,
        onError: ((String?) -> Unit)? = null
    ) {
        if (idToken.isBlank()) {
            onError?.invoke(context.getString(R.string.login_failed))
            return
        }
        postAuthGoogle(context, idToken, accessToken = null, onLogin, onError)
    }

    /** Login com access_token do Google (em vez do id_token), pelo mesmo POST de autenticação. */
    fun loginWithAccessToken(
        context: Context,
        accessToken: String,
        onLogin: ((User?) -> Unit)? = null,
        onError: ((String?) -> Unit)? = null
    ) {
        if (accessToken.isBlank()) {
            onError?.invoke(context.getString(R.string.login_failed))
            return
        }
        postAuthGoogle(context.applicationContext, idToken = null, accessToken,
            onLogin, onError)
    }

    /** Janela mínima entre tentativas de restaurar a sessão em silêncio (24 h). */
    private const val LEGACY_UPGRADE_KEY = "USER_LEGACY_UPGRADE_AT"

    private const val LEGACY_UPGRADE_INTERVAL_MS = 86_400_000L

    /** Sem sessão mas com conta Google no aparelho: pede um token silencioso e faz o login,
     *  no máximo uma vez por janela. [force] ignora a janela. */
    fun tryRestoreSession(context: Context, force: Boolean = false) {
        // Google is asked for a token only when there is no backend session and there is a
        // signed-in account.
        if (SessionManager.hasSession()) return          // já tem sessão
        LoginWithGoogle.ensureLoaded(context)
        if (LoginWithGoogle.account == null) return      // sem conta Google

        val now = System.currentTimeMillis()
        val prefs = SharedPreferencesManager.getLong(context, LEGACY_UPGRADE_KEY)
        // A missing key reads as 0, so the difference is huge and the attempt goes ahead. A clock
        // moved backwards makes the difference negative, which is outside the range, so the
        // attempt also goes ahead. Without force, the only case that is skipped is an attempt less
        // than 24 h after the last one.
        if (!force && now - prefs in 0 until LEGACY_UPGRADE_INTERVAL_MS) return

        // The time is stored before the token is requested. A failed or screen-requiring attempt
        // therefore still uses up the 24 h window.
        SharedPreferencesManager.setLong(context, LEGACY_UPGRADE_KEY, now)
        LoginWithGoogle.silentToken(context, LoginWithGoogle.LOGIN_SCOPES) { token ->
            if (token == null) {
                Log.w(TAG_AUTH, "sessão silenciosa sem token (o Google pediu tela)")
            } else {
                Log.i(TAG_AUTH, "sessão silenciosa: token ok, entrando no rank")
                // No callbacks are passed, so the result of a silent login is visible only in the
                // stored session and user.
                loginWithAccessToken(context, token)
            }
        }
    }

    /** Corpo compartilhado do POST de autenticação Google: manda [idToken] ou [accessToken],
     *  grava perfil e sessão e avisa [onLogin]/[onError]. */
    private fun postAuthGoogle(
        context: Context,
        idToken: String?,
        accessToken: String?,
        onLogin: ((User?) -> Unit)?,
        onError: ((String?) -> Unit)? = null
    ) {
        // Conta anônima deste aparelho ("x-…"): o googleId vai junto para o backend.
        val anonId = AppSettings.getUser(context)
            ?.takeIf { it.isAnonym && it.googleId?.startsWith("x-") == true }?.googleId

        // This is the same preference key as in enableNotifications. A missing FCM token is sent
        // as null.
        val fcm = SharedPreferencesManager.getString(context, "user_fcm_token_key")
        val lang = java.util.Locale.getDefault().language
        val country = java.util.Locale.getDefault().country.ifBlank { null }
        val model = android.os.Build.MODEL

        UserApi.create()
            .authGoogle(idToken, accessToken, anonId, fcm, lang, model, country)
            .enqueue(object : Callback<AuthResponse> {
                override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) {
                    if (!response.isSuccessful) { onError?.invoke(context.getString(R.string.login_failed)); return }
                    val body = response.body()
                    if (body == null) { onError?.invoke(context.getString(R.string.login_failed)); return }
                    // A backend error message is shown as it is. Every other failure uses the
                    // generic login message.
                    if (!body.ok) { onError?.invoke(body.error ?: context.getString(R.string.login_failed)); return }
                    val user = body.user
                    // A missing user or blank token is treated as a failed login, so a session is
                    // never saved without both.
                    if (user == null || body.token.isNullOrBlank()) { onError?.invoke(context.getString(R.string.login_failed)); return }

                    // The cached user is read again here, not when the request was sent. Changes
                    // made while the request was in flight are merged.
                    val merged = mergeServerUser(AppSettings.getUser(context), user)
                    AppSettings.setUser(context, merged)
                    // The session is saved only after the merged user is stored, so a saved
                    // session always has a cached user with the same googleId. setUser comes after
                    // it, so isLogged sees the new session.
                    SessionManager.save(context, body.token)
                    UserMutables.setUser(merged)

                    // This runs after the session is saved, so the status refresh uses the new
                    // session.
                    SubscriptionCodeManager.refreshStatus(context)
                    GamesSync.syncPending(context)
                    onLogin?.invoke(user)
                }

                override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                    onError?.invoke(context.getString(R.string.login_failed))
                }
            })
    }

    /** Funde o [User] do servidor em cima do cache local. Se a conta mudou, os acumuladores
     *  locais são zerados antes. */
    internal fun mergeServerUser(local: User?, server: User): User {
        val merged = local ?: User()
        // A different googleId means the cached counters belong to another account, so they are
        // cleared before the server values are applied. totalTimePlayed is overwritten again
        // below. Monthly time, followers, following and reviews stay at 0 until the public profile
        // is fetched.
        if (merged.googleId != server.googleId) {
            merged.totalTimePlayed = 0L
            merged.timePlayedMonthly = 0L
            merged.followers = 0
            merged.following = 0
            merged.reviews = 0
        }
        merged.googleId = server.googleId
        merged.name = server.name
        // A blank image URL, or the literal "x", from the server keeps the cached image.
        if (!server.imageUrl.isNullOrBlank() && server.imageUrl != "x") merged.imageUrl = server.imageUrl
        merged.username = server.username
        merged.sub = server.sub
        merged.online = server.online
        merged.playing = server.playing
        merged.gameIdPlaying = server.gameIdPlaying
        merged.boostEndAt = server.boostEndAt
        merged.totalTimePlayed = server.totalTimePlayed
        merged.anonym = false
        return merged
    }

    /** Atualiza o perfil do próprio usuário pelo GET público `/user/:googleId`.
     *  [onDone] recebe o perfil, ou `null` em falha/sem conexão. */
    fun fetchPublicProfile(context: Context, googleId: String, onDone: ((User?) -> Unit)? = null) {
        if (googleId.isBlank()) { onDone?.invoke(null); return }
        UserApi.create().getPublicProfile(googleId).enqueue(object : Callback<User> {
            override fun onResponse(call: Call<User>, response: Response<User>) {
                val user = if (response.isSuccessful) response.body() else null
                // 401 sem corpo de erro: sessão inválida → derruba a sessão.
                // 401 com corpo de erro: mantém a sessão.
                val isUnauthorized = response.code() == 401
                // The error body can only be read once, so it is checked here and nowhere else. A
                // read failure counts as no error body.
                val hasErrorCode = try {
                    !response.errorBody()?.string().isNullOrBlank()
                } catch (_: Throwable) { false }
                // The session is dropped only on a 401 with an empty error body. A 401 that
                // carries an error body leaves the session in place.
                if (isUnauthorized && !hasErrorCode) SessionManager.clear(context)
                if (user != null) {
                    // Só os acumuladores do GET público; boostEndAt só é sobrescrito quando vem preenchido.
                    AppSettings.getUser(context)?.let { cur ->
                        cur.totalTimePlayed = user.totalTimePlayed
                        cur.reviews = user.reviews
                        cur.followers = user.followers
                        cur.following = user.following
                        // A null boostEndAt from the public profile keeps the cached boost end.
                        if (user.boostEndAt != null) cur.boostEndAt = user.boostEndAt
                        AppSettings.setUser(context, cur)
                    }
                }
                onDone?.invoke(user)
            }

            override fun onFailure(call: Call<User>, t: Throwable) { onDone?.invoke(null) }
        })
    }

    /** Carrega o perfil público de qualquer conta. Não mexe na sessão. Entrega `null` em falha. */
    fun loadProfile(googleId: String, onResult: (User?) -> Unit) {
        if (googleId.isBlank()) { onResult(null); return }
        UserApi.create().getPublicProfile(googleId).enqueue(object : Callback<User> {
            override fun onResponse(call: Call<User>, response: Response<User>) {
                onResult(if (response.isSuccessful) response.body() else null)
            }
            override fun onFailure(call: Call<User>, t: Throwable) = onResult(null)
        })
    }

    // ─── Logout ───────────────────────────────────────────────────────────────

    /** Sair: zera sessão, usuário em memória, boost, rank e estados ligados à conta, encerra a
     *  sessão Google, chama [onDone] e, se havia token, avisa o servidor. */
    fun logout(context: Context, onDone: (() -> Unit)? = null) {
        // The token must be read before clear(), because clear() removes it and the server logout
        // would then be skipped.
        val token = SessionManager.token
        SessionManager.clear(context)
        UserMutables.setUser(null)
        UserMutables.boost.value = null
        UserMutables.boostDeadlineElapsed.value = null
        UserMutables.seasonRank.value = null
        // The value 0 is outside 1..499, so refreshSeasonRank shows no badge and fetches again on
        // the next account.
        SharedPreferencesManager.setInt(context, SEASON_RANK_KEY, 0)
        SetUsernameDialogController.reset()
        GamesSync.onLogout(context)
        SubscriptionCodeManager.clear(context)
        PrizeReminder.clear()
        LoginWithGoogle.logout(context) { }
        // onDone runs before the server is told. The server logout result is ignored, and local
        // state is already cleared either way.
        onDone?.invoke()
        if (token.isNullOrBlank()) return
        UserApi.create().logout("Bearer $token")
            .enqueue(object : Callback<SuccessResponse> {
                override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {}
                override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {}
            })
    }

    // ─── Username ─────────────────────────────────────────────────────────────

    private val USERNAME_REGEX = Regex("^(?=.*[A-Za-z])[A-Za-z0-9_.-]{3,25}$")

    /** [username] válido: 3–25 caracteres entre letra/número/_/./- e pelo menos uma letra. */
    fun isValidUsername(username: String) = USERNAME_REGEX.matches(username)

    /** Cadastra/atualiza o username. [onResult] recebe (ok, mensagem); em erro a mensagem vem
     *  de [usernameErrorMessage]. */
    fun setUsername(context: Context, username: String, onResult: (Boolean, String?) -> Unit) {
        UserApi.create().setUsername(username)
            .enqueue(object : Callback<UsernameResponse> {
                override fun onResponse(call: Call<UsernameResponse>, response: Response<UsernameResponse>) {
                    val body = response.body()
                    when {
                        // Success requires exactly HTTP 200 and ok, not just any 2xx code.
                        response.code() == 200 && body?.success == true -> {
                            AppSettings.getUser(context)?.let { user ->
                                user.username = username
                                AppSettings.setUser(context, user)
                                UserMutables.setUser(user)
                            }
                            // On success, the cached username is updated only if a cached user
                            // exists. The server message takes priority over the local text.
                            onResult(true, context.getString(R.string.username_saved))
                        }
                        else -> {
                            val raw = try { response.errorBody()?.string().orEmpty() } catch (_: Throwable) { "" }
                            onResult(false, usernameErrorMessage(context, response.code(), raw))
                        }
                    }
                }

                override fun onFailure(call: Call<UsernameResponse>, t: Throwable) {
                    onResult(false, context.getString(R.string.username_save_failed))
                }
            })
    }

    /** `code` do erro do backend → mensagem localizada. Sem `code` conhecido: 401 = sessão
     *  expirada; o resto cai na mensagem genérica de falha. */
    internal fun usernameErrorMessage(context: Context, httpCode: Int, rawBody: String): String {
        // A body that is empty, not JSON, or has no code gives null, and the message then falls
        // back to the HTTP status.
        val code = try { UserApi.gson.fromJson(rawBody, ApiError::class.java)?.code } catch (_: Throwable) { null }
        return when (code) {
            1 -> context.getString(R.string.username_error_empty)
            2 -> context.getString(R.string.username_error_too_long)
            3 -> context.getString(R.string.username_error_invalid)
            4 -> context.getString(R.string.username_error_taken)
            else -> when (httpCode) {
                401  -> context.getString(R.string.username_error_session)
                else -> context.getString(R.string.username_save_failed)
            }
        }
    }

    // ─── Notificações ─────────────────────────────────────────────────────────

    /** Envia o token FCM ao backend para ligar as notificações. [onResult] recebe se ligou
     *  (`false` sem token FCM ou sem sessão). */
    fun enableNotifications(context: Context, onResult: (Boolean) -> Unit) {
        val token = SharedPreferencesManager.getString(context, "user_fcm_token_key")
        if (token.isNullOrBlank() || !SessionManager.hasSession()) { onResult(false); return }
        val lang = java.util.Locale.getDefault().language
        val model = android.os.Build.MODEL
        UserApi.create().setNotifyToken(token, lang, model)
            .enqueue(object : Callback<NotifyTokenResponse> {
                override fun onResponse(call: Call<NotifyTokenResponse>, response: Response<NotifyTokenResponse>) {
                    onResult(response.code() == 200 && response.body()?.success == true)
                }
                override fun onFailure(call: Call<NotifyTokenResponse>, t: Throwable) = onResult(false)
            })
    }

    // ─── Central de Notificações ──────────────────────────────────────────────

    /** Lista a central de notificações. [onResult] recebe a lista (vazia sem sessão ou em erro). */
    fun getNotifications(onResult: (List<UserNotification>) -> Unit) {
        if (!SessionManager.hasSession()) { onResult(emptyList()); return }
        UserApi.create().getNotifications()
            .enqueue(object : Callback<NotificationsResponse> {
                override fun onResponse(call: Call<NotificationsResponse>, response: Response<NotificationsResponse>) {
                    onResult(response.body()?.notifications.orEmpty())
                }

                override fun onFailure(call: Call<NotificationsResponse>, t: Throwable) {
                    onResult(emptyList())
                }
            })
    }

    /** Recalcula o contador de não lidas ([UserMutables.unreadNotificationsCount]).
     *  Sem sessão → 0. */
    fun refreshUnreadNotifications(context: Context? = null) {
        if (!SessionManager.hasSession()) { UserMutables.unreadNotificationsCount.value = 0; return }
        val appCtx = context?.applicationContext
        UserApi.create().getNotifications()
            .enqueue(object : Callback<NotificationsResponse> {
                override fun onResponse(call: Call<NotificationsResponse>, response: Response<NotificationsResponse>) {
                    // A response without a body keeps the current count.
                    val resp = response.body() ?: return   // sem corpo: mantém o valor atual
                    val serverQty = resp.user?.unreadNotifications ?: 0
                    val viewed = resp.lastViewedQuantity ?: 0
                    // Negative differences are clamped. For example, 7 on the server with 9
                    // already viewed gives 0.
                    val remaining = (serverQty - viewed).coerceAtLeast(0)
                    UserMutables.unreadNotificationsCount.value = remaining
                    // The prize reminder runs only in the background, only when a context was
                    // passed, and only when there is something unread.
                    if (appCtx != null && !AppForeground.isForeground && remaining > 0) {
                        val newEarnings = PrizeReminder.onPossiblyNewPending(appCtx, remaining)
                        PrizeReminder.notifyNewEarningsIfNotified(appCtx, newEarnings)
                    }
                }

                override fun onFailure(call: Call<NotificationsResponse>, t: Throwable) {
                    // Offline: mantém o último valor conhecido.
                }
            })
    }

    /** Zera o contador de não lidas na hora e registra a leitura no backend. */
    fun markNotificationsViewed(onDone: (() -> Unit)? = null) {
        // The count is cleared at once, even without a session or if the request later fails.
        UserMutables.unreadNotificationsCount.value = 0
        if (!SessionManager.hasSession()) { onDone?.invoke(); return }
        UserApi.create().markNotificationsViewed()
            .enqueue(object : Callback<SuccessResponse> {
                override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) { onDone?.invoke() }
                override fun onFailure(call: Call<SuccessResponse>, t: Throwable) { onDone?.invoke() }
            })
    }

    // ─── Follow ───────────────────────────────────────────────────────────────

    /** Se o usuário logado já segue [googleId]. `false` sem sessão ou em erro. */
    fun isFollowing(googleId: String, onResult: (Boolean) -> Unit) {
        if (!SessionManager.hasSession() || googleId.isBlank()) { onResult(false); return }
        UserApi.create().isFollowing(googleId)
            .enqueue(object : Callback<FollowResponse> {
                override fun onResponse(call: Call<FollowResponse>, response: Response<FollowResponse>) {
                    onResult(response.body()?.following == true)
                }
                override fun onFailure(call: Call<FollowResponse>, t: Throwable) { onResult(false) }
            })
    }

    /** Segue/deixa de seguir [googleId]. [onResult] recebe o estado resultante; sem sessão
     *  recebe `!follow`. */
    fun setFollow(googleId: String, follow: Boolean, onResult: ((Boolean) -> Unit)? = null) {
        if (!SessionManager.hasSession() || googleId.isBlank()) { onResult?.invoke(!follow); return }
        val call = if (follow) {
            UserApi.create().follow(googleId)
        } else {
            UserApi.create().unfollow(googleId)
        }
        call.enqueue(object : Callback<FollowResponse> {
            override fun onResponse(call: Call<FollowResponse>, response: Response<FollowResponse>) {
                val ok = response.code() == 200
                    && response.body()?.success == true
                // Any response other than 200 with ok reports the state before the call, which is
                // !follow.
                onResult?.invoke(if (ok) follow else !follow)
            }
            override fun onFailure(call: Call<FollowResponse>, t: Throwable) { onResult?.invoke(!follow) }
        })
    }

    // ─── Plano do usuário (selo Plus/Pro/Premium) ────────────────────────────

    /** Plano para o selo. `null` = sem assinatura ativa ([PremiumManager.isPremiumNow]).
     *  Plano desconhecido com assinatura ativa → Plus. */
    fun currentPlan(context: Context): PlanEnsign.PlanType? {
        if (!PremiumManager.isPremiumNow()) return null
        // The Plus fallback applies only after the premium check has passed. With no active
        // subscription, the result is null whatever the planId is.
        return when (AppSettings.getUser(context)?.planId) {
            "sub_pro"     -> PlanEnsign.PlanType.PRO
            "sub_premium" -> PlanEnsign.PlanType.PREMIUM
            else          -> PlanEnsign.PlanType.PLUS   // sub_plus ou desconhecido (assinatura válida)
        }
    }

    /** Envia ao servidor o plano atual (ou "none") quando ele mudou desde o último envio
     *  confirmado. Só no processo principal e com sessão. [force] envia mesmo sem mudança. */
    fun syncSubscription(context: Context, force: Boolean = false) {
        // Only the main process sends, so several processes of the app do not repeat the request.
        if (!isMainProcess(context)) return
        if (!SessionManager.hasSession()) return
        val user = AppSettings.getUser(context) ?: return
        val raw = user.planId
        // Only the three known plan ids are sent, and only while premium is active. An unknown
        // planId sends "none", even though currentPlan shows it as Plus.
        val plan = if (PremiumManager.isPremiumNow() && raw in setOf("sub_plus", "sub_pro", "sub_premium"))
            raw else null
        val value = plan ?: "none"
        // The key includes the googleId, so switching accounts forces a new send for that account.
        val key = SUB_SYNCED_KEY_PREFIX + user.googleId
        if (!force && SharedPreferencesManager.getString(context, key) == value) return
        UserApi.create().setSubscription(value).enqueue(object : Callback<SubscriptionResponse> {
            override fun onResponse(c: Call<SubscriptionResponse>, r: Response<SubscriptionResponse>) {
                if (r.code() == 200 && r.body()?.success == true) {
                    // The value is stored only after a confirmed 200 with ok. Any failure leaves
                    // the old value, and the next call sends again.
                    SharedPreferencesManager.setString(context, key, value)
                }
            }

            override fun onFailure(c: Call<SubscriptionResponse>, t: Throwable) {
                Log.w(TAG_AUTH, "setSubscription falhou", t)
            }
        })
    }

    /** Ativa o boost por anúncio. [onResult] recebe `(ok, mensagem)`; sem sessão, `(false, null)`. */
    fun activateAdBoost(onResult: ((Boolean, String?) -> Unit)? = null) {
        if (!SessionManager.hasSession()) { onResult?.invoke(false, null); return }
        UserApi.create().activateAdBoost()
            .enqueue(object : Callback<BoostAdResponse> {
                override fun onResponse(call: Call<BoostAdResponse>, response: Response<BoostAdResponse>) {
                    val ok = response.code() == 200 && response.body()?.success == true
                    // The new boost end starts the countdown on the profile.
                    if (ok) refreshBoost()
                    onResult?.invoke(ok, response.body()?.reason)
                }
                override fun onFailure(call: Call<BoostAdResponse>, t: Throwable) {
                    onResult?.invoke(false, null)
                }
            })
    }

    /** Busca o fim do boost do usuário e o ancora em [UserMutables.boostDeadlineElapsed].
     *  Sem sessão → `null`. */
    fun refreshBoost() {
        if (!SessionManager.hasSession()) {
            UserMutables.boostDeadlineElapsed.value = null
            return
        }
        UserApi.create().myBoostEndAt()
            .enqueue(object : Callback<BoostEndResponse> {
                override fun onResponse(call: Call<BoostEndResponse>, response: Response<BoostEndResponse>) {
                    anchorServerDeadline(response.body()?.boostEndAt) { UserMutables.boostDeadlineElapsed.value = it }
                }

                override fun onFailure(call: Call<BoostEndResponse>, t: Throwable) {}
            })
    }

    /** Converte [endAt] (UTC do servidor) num prazo em `elapsedRealtime`; `null` se não deu. */
    fun resolveBoostDeadline(endAt: String?, onResult: (Long?) -> Unit) =
        anchorServerDeadline(endAt, onResult)

    // ─── Temporada ────────────────────────────────────────────────────────────

    /** Carrega o ranking da temporada. Sem sessão manda o país do aparelho (se houver). */
    fun fetchSeason(context: Context, limit: Int = 175) {
        // With a session, no country is sent. Without one, the device country is sent if it is not
        // blank.
        val cc = if (SessionManager.hasSession()) null
        else Locale.getDefault().country.ifBlank { null }
        UserMutables.seasonLoading.value = true
        UserApi.create().getSeason(limit, cc)
            .enqueue(object : Callback<SeasonResponse> {
                override fun onResponse(call: Call<SeasonResponse>, response: Response<SeasonResponse>) {
                    val body = response.body()
                    // On failure the season is left as it was, and only the loading flag is
                    // cleared.
                    if (response.code() != 200 || body?.ok != true) {
                        UserMutables.seasonLoading.value = false
                        return
                    }
                    UserMutables.season.value = body
                    anchorServerDeadline(body.season?.endAt) { UserMutables.seasonDeadlineElapsed.value = it }
                    anchorServerDeadline(body.nextSeason?.startAt) { UserMutables.nextSeasonStartElapsed.value = it }
                    UserMutables.seasonLoading.value = false
                    // Any rank the response includes is stored and drives the badge in the same
                    // way as refreshSeasonRank.
                    body.rank?.let { saveSeasonRank(context, it) }
                }

                override fun onFailure(call: Call<SeasonResponse>, t: Throwable) {
                    UserMutables.seasonLoading.value = false
                }
            })
    }

    /** Grava o rank da conta e expõe o badge só para ranks de 1 até abaixo do corte. */
    fun saveSeasonRank(context: Context, rank: Int) {
        SharedPreferencesManager.setInt(context, SEASON_RANK_KEY, rank)
        // Only ranks 1 to 499 show a badge. A rank of 0, a negative rank, or 500 and above gives
        // null, but the raw rank is still saved.
        UserMutables.seasonRank.value = rank.takeIf { it in 1..RANK_BADGE_THRESHOLD - 1 }
    }

    /** Restaura o rank cacheado e, se ele estiver abaixo do corte, busca o atual no servidor.
     *  Sem sessão → `null`. */
    fun refreshSeasonRank(context: Context) {
        if (!SessionManager.hasSession()) { UserMutables.seasonRank.value = null; return }
        val cached = SharedPreferencesManager.getInt(context, SEASON_RANK_KEY)
        UserMutables.seasonRank.value = cached.takeIf { it in 1..RANK_BADGE_THRESHOLD - 1 }
        // A cached rank of 500 or more skips the request. For example, a cache of 620 hides the
        // badge and makes no request. A cache of 0 (never saved, or after logout) always fetches.
        if (cached >= RANK_BADGE_THRESHOLD) return
        UserApi.create().getSeasonRank()
            .enqueue(object : Callback<SeasonRankResponse> {
                override fun onResponse(call: Call<SeasonRankResponse>, response: Response<SeasonRankResponse>) {
                    // A missing rank, a non-200 status, or ok=false keeps the cached value.
                    val rank = response.body()?.takeIf { response.code() == 200 && it.ok }?.rank ?: return
                    saveSeasonRank(context, rank)
                }

                override fun onFailure(call: Call<SeasonRankResponse>, t: Throwable) {
                    // Falha de rede: fica com o valor cacheado.
                }
            })
    }

    private const val RANK_BADGE_THRESHOLD = 500

    private const val SEASON_RANK_KEY = "USER_SEASON_RANK"   // último rank salvo (restaura o badge)

    private const val SUB_SYNCED_KEY_PREFIX = "USER_SUB_SYNCED_"   // + googleId → último plano (ou "none") confirmado

    /** Ancora [endAt] no relógio do servidor e entrega o prazo em `elapsedRealtime`;
     *  `null` se [endAt] estiver vazio ou a consulta falhar. */
    internal fun anchorServerDeadline(endAt: String?, onResult: (Long?) -> Unit) {
        if (endAt.isNullOrBlank()) { onResult(null); return }
        UserApi.create().serverTime()
            .enqueue(object : Callback<ServerTimeResponse> {
                override fun onResponse(c: Call<ServerTimeResponse>, r: Response<ServerTimeResponse>) {
                    val endEpochMs = parseServerDate(endAt)
                    // The server time is used only on HTTP 200, and only if it is finite and
                    // positive. Any other value gives null, the same result as a network failure.
                    val now = if (r.code() == 200) r.body()?.now?.takeIf { it.isFinite() && it > 0.0 }?.toLong() else null
                    if (endEpochMs == null || now == null) { onResult(null); return }
                    // Fim efetivo = agora (monotônico) + o quanto ainda falta no relógio do servidor.
                    onResult(SystemClock.elapsedRealtime() + (endEpochMs - now))
                }

                override fun onFailure(c: Call<ServerTimeResponse>, t: Throwable) = onResult(null)
            })
    }

    /** Se este é o processo principal do app (nome do processo == nome do pacote). */
    private fun isMainProcess(context: Context): Boolean {
        val name = if (Build.VERSION.SDK_INT >= 28) Application.getProcessName()
                   else runCatching { File("/proc/self/cmdline").readText().trim { it <= ' ' } }.getOrNull()
        return name == context.packageName
    }

    /** Data UTC do servidor ("yyyy-MM-dd HH:mm:ss", aceita 'T') → epoch ms; `null` se vazia ou inválida. */
    fun parseServerDate(s: String?): Long? {
        if (s.isNullOrBlank()) return null
        return runCatching {
            val t = s.trim().replace('T', ' ')
            // Descarta o que vem depois dos segundos.
            val base = if (t.length > 19) t.substring(0, 19) else t
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            // Locale.US keeps the digit parsing the same on every device.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                .parse(base)?.time
        }.getOrNull()
    }
}
