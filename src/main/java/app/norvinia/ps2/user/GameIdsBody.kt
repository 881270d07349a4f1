/*
 * Request body carrying a list of game ids, serialised under game_ids.
 */
package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

data class GameIdsBody(
    @SerializedName("game_ids") val gameIds: List<Int>
)
