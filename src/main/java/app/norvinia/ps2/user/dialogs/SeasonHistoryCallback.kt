/*
 * Acts as a Retrofit callback that puts a fetched season history into Compose state, or sets a
 * failure flag when the request does not succeed.
 */
package app.norvinia.ps2.user.dialogs

import androidx.compose.runtime.MutableState
import app.norvinia.ps2.user.PastSeason
import app.norvinia.ps2.user.SeasonsHistoryResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SeasonHistoryCallback(
    private val loadFailed: MutableState<Boolean>,
    private val pastSeasons: MutableState<List<PastSeason>>
) : Callback<SeasonsHistoryResponse> {
    override fun onResponse(
        call: Call<SeasonsHistoryResponse>,
        response: Response<SeasonsHistoryResponse>
    ) {
        // Only exactly 200 counts as success, so every other status code sets loadFailed.
        if (response.code() == 200) {
            // A missing body gives an empty list rather than a failure.
            pastSeasons.value = response.body()?.seasons ?: emptyList()
        } else {
            loadFailed.value = true
        }
    }

    override fun onFailure(call: Call<SeasonsHistoryResponse>, t: Throwable) {
        loadFailed.value = true
    }
}
