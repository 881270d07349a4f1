/*
 * Helpers that turn server data into profile text. Timestamps go through one private parser that
 * reads ISO strings as UTC and others in the server zone, then get reformatted. Millisecond
 * durations are split into days, hours, minutes and seconds and passed to localized string
 * resources, while season prizes and subscription SKUs map to display values.
 */
package app.norvinia.ps2.user.views

import android.content.Context
import app.norvinia.ps2.R
import app.norvinia.ps2.user.Prize
import app.norvinia.ps2.user.SeasonResponse
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private val SERVER_TIME_ZONE: TimeZone = TimeZone.getTimeZone("America/Recife")

/**
 * Prêmios exibidos na lista: quando a temporada atual não retorna prêmios (ou lista vazia), usa os da
 * [SeasonResponse.nextSeason].
 */
fun seasonDisplayPrizes(season: SeasonResponse?): List<Prize> {
    // An empty current list counts as missing, so prizes = [] with a next season holding two
    // prizes yields those two.
    val currentList = season?.prizes?.takeIf { it.isNotEmpty() }
    if (currentList != null) return currentList
    val nextList = season?.nextSeason?.prizes
    if (nextList != null) return nextList
    return emptyList()
}

/** Formata datetime do servidor no padrão de data/hora do perfil. */
fun formatServerDateTime(context: Context, raw: String?): String? {
    val date = parseServerDateTime(raw) ?: return null
    // A bad pattern in the string resource yields null instead of throwing.
    return runCatching {
        val fmt = SimpleDateFormat(context.getString(R.string.profile_datetime_pattern), Locale.getDefault())
        fmt.format(date)
    }.getOrNull()
}

fun serverDateTimeToLocal(raw: String): String {
    // Unparsable input comes back unchanged; otherwise the instant is printed in the device
    // default zone.
    val date = parseServerDateTime(raw) ?: return raw
    return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date)
}


private fun parseServerDateTime(raw: String?): Date? {
    if (raw.isNullOrBlank()) return null
    // The T is checked before normalizing, so an ISO value with fractional seconds and a zone
    // suffix is cut to its first 19 characters and read as UTC, ignoring any stated offset.
    val isIso = raw.contains('T')
    val normalized = raw.trim().replace('T', ' ').take(19)
    return runCatching {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
            timeZone = if (isIso) TimeZone.getTimeZone("UTC") else SERVER_TIME_ZONE
        }.parse(normalized)
    }.getOrNull()
}

fun formatPlayed(context: Context, ms: Long): String {
    // Integer division floors, so 5_430_000 ms is 90 minutes, h = 1, m = 30; anything under one
    // minute gives the minutes string with 0.
    val totalMin = ms / 60_000L
    val h = totalMin / 60L
    val m = totalMin % 60L
    return when {
        h > 0 && m > 0 -> context.getString(R.string.profile_played_hours_minutes, h, m)
        h > 0 -> context.getString(R.string.profile_played_hours, h)
        else -> context.getString(R.string.profile_played_minutes, m)
    }
}

/** Timestamp do servidor (ISO ou "yyyy-MM-dd HH:mm:ss") em milissegundos UTC. */
fun serverDateTimeToMillis(raw: String?): Long? {
    val date = parseServerDateTime(raw) ?: return null
    return date.time
}

fun formatCountdown(ms: Long): String {
    // Negative input clamps to zero; 3_725_000 ms gives "1:02:05" and 125_000 ms gives "02:05".
    val totalSecs = (ms / 1000).coerceAtLeast(0L)
    val h = totalSecs / 3_600L
    val m = (totalSecs % 3_600L) / 60L
    val s = totalSecs % 60L
    return if (h > 0) {
        String.format("%d:%02d:%02d", h, m, s)
    } else {
        String.format("%02d:%02d", m, s)
    }
}

/** Tempo de jogo no ranking */
fun formatRankTime(context: Context, ms: Long): String {
    // Seconds are dropped once an hour is reached, so 3_900_000 ms passes h = 1, m = 5.
    val secs = (ms / 1000).coerceAtLeast(0L)
    val h = secs / 3_600L
    val m = (secs % 3_600L) / 60L
    val s = secs % 60L
    return when {
        h > 0L -> context.getString(R.string.profile_rank_time_hm, h, m)
        m > 0L -> context.getString(R.string.profile_rank_time_ms, m, s)
        else -> context.getString(R.string.profile_rank_time_s, s)
    }
}

fun formatSeasonRemaining(context: Context, ms: Long): String {
    // Minutes use totalSecs % 3_600 to stay within the current hour; days > 1 picks the plural
    // resource and exactly one day the singular.
    val totalSecs = (ms / 1000).coerceAtLeast(0L)
    val days = totalSecs / 86_400L
    val h = (totalSecs % 86_400L) / 3_600L
    val m = (totalSecs % 3_600L) / 60L
    val s = totalSecs % 60L
    return when {
        days > 1L -> context.getString(R.string.season_remaining_days, days, h, m, s)
        days > 0L -> context.getString(R.string.season_remaining_day, days, h, m, s)
        h > 0L -> context.getString(R.string.season_remaining_hours, h, m, s)
        m > 0L -> context.getString(R.string.season_remaining_minutes, m, s)
        else -> context.getString(R.string.season_remaining_seconds, s)
    }
}

/** Tradução de SKU de assinatura → ensign de plano (null = não mapeado). */
fun ensignForSub(sub: String?): PlanEnsign.PlanType? = when (sub) {
    "sub_plus", "remover_ad_ano" -> PlanEnsign.PlanType.PLUS
    "sub_pro" -> PlanEnsign.PlanType.PRO
    "sub_premium" -> PlanEnsign.PlanType.PREMIUM
    else -> null
}
