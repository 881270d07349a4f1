/*
 * Fetches the category list from the API once and shows it as a scrollable column of tappable
 * rows, each of which opens CategoryActivity. The companion object holds state that outlives any
 * one composition: a private loaded flag plus observable loading and error flags, which Show reads
 * to choose between the error view and the list, with a spinner laid on top. Show starts
 * loadIfNeeded on its first composition. fetch enqueues an asynchronous Retrofit call whose
 * callbacks either refill the list with translated categories or raise the error flag. Retry from
 * the error view fetches again.
 */
package app.norvinia.ps2.norvinia.tabs

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.ApiInterface
import app.norvinia.ps2.norvinia.CategoryActivity
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.Utils
import app.norvinia.ps2.norvinia.models.Category
import app.norvinia.ps2.norvinia.views.ErrorLoadGames
import app.norvinia.ps2.norvinia.views.LoadingAnimation

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CategoriesTabNew {
    companion object {
        /**
         * The getter returns CategoriesTab's list, so whatever this tab loads replaces the entries
         * that CategoriesTab shows as well.
         */
        val categories: SnapshotStateList<Category> get() = CategoriesTab.categories
        /**
         * Becomes true only after a response with a body, so a failed load leaves it false and the
         * next loadIfNeeded tries again.
         */
        private var loaded = false
        val loading: MutableState<Boolean> = mutableStateOf(false)
        val error: MutableState<Boolean> = mutableStateOf(false)

        /**
         * Skips the request if data is already loaded or a request is in flight, so repeated
         * compositions don't send duplicate calls.
         */
        fun loadIfNeeded() {
            if (!loaded && !loading.value) fetch()
        }
        /**
         * Called from the error view, and it fetches without checking the loading flag.
         */
        private fun retry() { loaded = false; fetch() }

        private fun fetch() {
            // Clearing error first switches Show from the error view back to the list with the
            // spinner on top while the call runs.
            error.value = false
            loading.value = true
            ApiInterface.create().getCategories()
                .enqueue(object : Callback<List<Category>> {
                    override fun onResponse(call: Call<List<Category>>, response: Response<List<Category>>) {
                        // Cleared before the body is checked, so the spinner hides on success and
                        // on error alike.
                        loading.value = false
                        val body = response.body()
                        // Retrofit's body() is null for non-2xx responses, so a server error takes
                        // the error branch and loaded stays false.
                        if (body != null) {
                            // Clearing first means a repeat fetch replaces the entries instead of
                            // appending duplicates.
                            categories.clear()
                            body.forEach { c -> categories.add(Utils.translateCategory(c)) }
                            loaded = true
                        } else error.value = true
                    }
                    // Covers network and conversion failures; both flags are set so the spinner
                    // hides and the error view appears.
                    override fun onFailure(call: Call<List<Category>>, t: Throwable) {
                        error.value = true; loading.value = false
                    }
                })
        }
    }

    @Composable
    fun Show() {
        val ctx = LocalContext.current
        val scroll = rememberScrollState()
        // Keyed on Unit, this runs once each time Show enters composition; loaded lives in the
        // companion, so coming back after a successful load sends no new request.
        LaunchedEffect(Unit) { loadIfNeeded() }

        Box(Modifier.fillMaxSize()) {
            // The error view replaces the list entirely, while the loading overlay below is still
            // drawn independently.
            if (error.value) {
                ErrorLoadGames { retry() }
            } else {
                Column(Modifier.padding(horizontal = 0.dp, vertical = 5.dp).fillMaxSize().verticalScroll(scroll)) {
                    categories.forEach { cat ->
                        Box(Modifier
                            .padding(horizontal = 10.dp, vertical = 5.dp)
                            .fillMaxWidth()
                            .height(60.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Style.Color.background2)
                            .clickable {
                                // The extras carry the category id and its raw name, not the
                                // display name made by fixCategoryNames.
                                ctx.startActivity(Intent(ctx, CategoryActivity::class.java).apply {
                                    putExtra("category", cat.id); putExtra("categoryName", cat.name)
                                })
                            }
                            .padding(horizontal = 16.dp)
                        ) {
                            Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                                Icon(painterResource(CategoriesTab.getCategoryIcon(cat.id)), null,
                                    Modifier.size(28.dp), Style.Color.primary)
                                Spacer(Modifier.width(12.dp))
                                Text(Utils.fixCategoryNames(cat.name), color = Style.Color.textColor2,
                                    fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                // The weighted spacer takes the leftover width, pushing the count
                                // badge and the arrow to the right edge of the row.
                                Spacer(Modifier.weight(1f))
                                // The badge is at least 56dp wide; a totalGames of 37 shows "37",
                                // while 0 or any negative value shows "+100".
                                Box(Modifier.height(36.dp).widthIn(min = 56.dp)
                                    .border(1.dp, Style.Color.primary, RoundedCornerShape(10.dp))
                                    .padding(horizontal = 10.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Placeholder count when the category has no known total
                                    Text(
                                        if (cat.totalGames > 0) cat.totalGames.toString() else "+100",
                                        color = Style.Color.primary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                }
                                Spacer(Modifier.width(8.dp))
                                Icon(painterResource(R.drawable.arrow_right_icon), null,
                                    Modifier.size(20.dp), Style.Color.primary)
                            }
                        }
                    }
                }
            }
            // Drawn after the content inside the Box, so it sits centred on top of the list or the
            // error view; a 38dp square with a 19dp corner radius makes a circle.
            if (loading.value) Box(Modifier.width(38.dp).height(38.dp).clip(RoundedCornerShape(19.dp))
                .background(Style.Color.background).align(Alignment.Center)) { LoadingAnimation() }
        }
    }
}
