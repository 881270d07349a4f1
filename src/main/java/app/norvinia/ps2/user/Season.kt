package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

/** Season metadata together with its ranking. */
data class Season(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("end_at") val endAt: String? = null,
    @SerializedName("status") val status: String = "",
    @SerializedName("ranking") val ranking: List<RankingItem> = emptyList()
)
