package app.norvinia.ps2.user.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.views.LoadingAnimation
import app.norvinia.ps2.user.UserApi
import app.norvinia.ps2.user.UserReview
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Reviews tab: loads a profile's reviews and lays them out, with a loading state and an empty state.
@Composable
fun ReviewsTab(profileGoogleId: String? = null, onReviewSelected: (Int) -> Unit = {}) {
    val reviews = remember { mutableStateListOf<UserReview>() }
    // Keyed on the profile id, so a new profile starts back in the loading state.
    var isLoaded by remember(profileGoogleId) { mutableStateOf(false) }

    LaunchedEffect(profileGoogleId) {
        // The reviews list is remembered without a key, so it survives a profile change; clearing
        // it here keeps the previous profile's reviews from showing under the new one.
        reviews.clear()
        isLoaded = false
        val gid = profileGoogleId?.takeIf { it.isNotBlank() }
        // A null or blank id makes no request and goes straight to the empty state.
        if (gid == null) { isLoaded = true; return@LaunchedEffect }
        val api = UserApi.create()
        api.getUserReviews(gid).enqueue(object : Callback<List<UserReview>> {
            override fun onResponse(call: Call<List<UserReview>>, response: Response<List<UserReview>>) {
                val list = response.body()
                // An unsuccessful response or a null body adds nothing, so it shows the same empty
                // state as a profile with no reviews.
                if (response.isSuccessful && list != null) reviews.addAll(list)
                isLoaded = true
            }

            override fun onFailure(call: Call<List<UserReview>>, t: Throwable) {
                // A network failure also ends loading and shows the empty state rather than an
                // error.
                isLoaded = true
            }
        })
    }

    if (!isLoaded) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Box(Modifier.size(52.dp), contentAlignment = Alignment.TopStart) {
                LoadingAnimation()
            }
        }
    } else if (reviews.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Text(stringResource(R.string.profile_reviews_empty), color = Style.Color.textColor3, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
    } else {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            for (review in reviews) {
                UserReviewItem(review = review, onClick = { onReviewSelected(review.id) })
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}
