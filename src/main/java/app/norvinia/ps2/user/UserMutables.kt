package app.norvinia.ps2.user

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import app.norvinia.ps2.norvinia.models.User

/**
 * Глобальный объект для хранения реактивного состояния
 * пользователя.
 */
public object UserMutables {

    // --- USER ---

    /** Информация о текущем пользователе. Может быть null,
     * если пользователь не залогинен. */
    val user = mutableStateOf<User?>(
        value = null,
        policy = neverEqualPolicy<User?>()
        /* neverEqualPolicy заставит состояние обновиться
        в любом случае */
    )

    /**
     * The user is assigned before isLogged, so anything reacting to isLogged already sees the new
     * user.
     */
    fun setUser(newUser: User?) {
        user.value = newUser
        // hasSession is read only at this moment. isLogged does not follow later token changes
        // unless setUser is called again, as handleUnauthorized does.
        isLogged.value = newUser != null && !newUser.isAnonym && SessionManager.hasSession()
    }

    // --- BOOST ---
    val boost = mutableStateOf<Boost?>(null)

    /** Время окончания буста. */
    val boostDeadlineElapsed: MutableState<Long?> = mutableStateOf(null)

    // --- SEASON ---

    /** Информация о текущем сезоне. */
    val season = mutableStateOf<SeasonResponse?>(null)

    /** Флаг загрузки данных о сезоне. */
    val seasonLoading = mutableStateOf(false)

    /**
     * Время окончания сезона.
     */
    val seasonDeadlineElapsed = mutableStateOf<Long?>(null)

    /**
     * Стартовое время следующего сезона.
     */
    val nextSeasonStartElapsed = mutableStateOf<Long?>(null)

    /**
     * Флаг, указывающий, залогинен ли пользователь.
     * Обновляется на основе состояния [user].
     */
    val isLogged = mutableStateOf(false)

    /**
     * Счетчик непрочитанных уведомлений.
     */
    val unreadNotificationsCount = mutableStateOf(0)

    /**
     * Текущий рейтинг пользователя в активном сезоне.
     * Может быть null.
     */
    val seasonRank = mutableStateOf<Int?>(null)

}
