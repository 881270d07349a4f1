/*
 * Fetches a list of categories from the remote API with Retrofit and shows each one as a tappable
 * row with an icon, a name, a game-count badge and an arrow. Tapping a row opens CategoryActivity.
 * Building the class starts the request at once. The callback writes the loading and error states
 * and the companion list categories, and Show reads all three, so Compose redraws when any of them
 * changes. Show replaces the two state fields with remembered states on first composition, and the
 * callback reads those fields at the moment it runs, so its writes reach whatever states the
 * composition is observing.
 */
package app.norvinia.ps2.norvinia.tabs

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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

/**
 * Aba de Categorias.
 * Lista de categorias com ícone, nome e contagem de jogos.
 */
class CategoriesTab {

    /**
     * True while a request is in flight, and Show then draws the spinner over the list. It is a
     * var because Show swaps in a remembered state.
     */
    var loading: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Set when the request fails or returns no body, and Show then draws ErrorLoadGames in place
     * of the list.
     */
    var error: MutableState<Boolean> = mutableStateOf(false)

    init {
        // The request begins before any composition, so if it finishes first, its outcome sits in
        // these initial states until Show copies them.
        getCategories()
    }

    @Composable
    fun Show() {
        // Os estados lembrados substituem os campos, para que o callback atualize a composição
        loading = remember { mutableStateOf(loading.value) }
        // Seeding with the current value keeps the result of a fetch that finished before the
        // first composition. On later recompositions remember returns the same state without
        // rerunning the block.
        error = remember { mutableStateOf(error.value) }
        val ctx = LocalContext.current
        val scrollState = rememberScrollState()

        Box(Modifier.fillMaxSize(), Alignment.TopStart) {
            if (error.value) {
                // Retrying calls getCategories, which clears error and sets loading, so the list
                // view comes back with the spinner over it until the new response arrives.
                ErrorLoadGames { getCategories() }
            } else {
                Column(
                    Modifier
                        .padding(horizontal = 0.dp, vertical = 5.dp)
                        .fillMaxSize()
                        .verticalScroll(scrollState),
                    Arrangement.Top,
                    Alignment.Start
                ) {
                    // Reads the shared SnapshotStateList, so the clear and add calls in onResponse
                    // trigger recomposition. An empty list draws no rows.
                    for (category in categories) {
                        Box(
                            Modifier
                                .padding(horizontal = 10.dp, vertical = 5.dp)
                                .fillMaxWidth()
                                .height(60.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(Style.Color.background2)
                                .clickable {
                                    // The activity receives the integer id and the name as stored
                                    // in the list, not the text that Utils.fixCategoryNames
                                    // produces for display.
                                    val intent = Intent(ctx, CategoryActivity::class.java)
                                    intent.putExtra("category", category.id)
                                    intent.putExtra("categoryName", category.name)
                                    ctx.startActivity(intent)
                                }.padding(horizontal = 16.dp),
                            Alignment.TopStart
                        ) {
                            Row(
                                Modifier.fillMaxSize(),
                                Arrangement.Start,
                                Alignment.CenterVertically
                            ) {
                                // Ids with no branch in getCategoryIcon get the generic controller
                                // icon.
                                Icon(
                                    painterResource(getCategoryIcon(category.id)),
                                    null,
                                    Modifier.size(28.dp),
                                    tint = Style.Color.primary
                                )
                                Spacer(Modifier.width(12.dp))
                                Text(
                                    text   = Utils.fixCategoryNames(category.name),
                                    color  = Style.Color.textColor2,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                // The weighted spacer takes up the leftover width, which pushes
                                // the badge and the arrow to the right edge of the row.
                                Spacer(Modifier.weight(1f))

                                // Badge com contagem de jogos
                                val countText = if (category.totalGames > 0) "${category.totalGames}" else "+100"
                                // Shows totalGames only when it is positive. For example, 12 shows
                                // "12", while 0 or a negative count shows "+100".
                                Box(
                                    Modifier
                                        .height(36.dp)
                                        .widthIn(min = 56.dp)
                                        .border(1.dp, Style.Color.primary, RoundedCornerShape(10.dp))
                                        .padding(horizontal = 10.dp),
                                    Alignment.Center
                                ) {
                                    Text(
                                        text   = countText,
                                        color  = Style.Color.primary,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }

                                Spacer(Modifier.width(8.dp))
                                Icon(
                                    painterResource(R.drawable.arrow_right_icon),
                                    null,
                                    Modifier.size(20.dp),
                                    tint = Style.Color.primary
                                )
                            }
                        }
                    }
                }
            }

            // Declared after the list inside the same Box, so the spinner is drawn on top of it,
            // centred. A radius of 19dp on a 38dp square makes it a circle.
            if (loading.value) {
                Box(
                    Modifier
                        .width(38.dp).height(38.dp)
                        .clip(RoundedCornerShape(19.dp))
                        .background(Style.Color.background)
                        .align(Alignment.Center),
                    Alignment.TopStart
                ) { LoadingAnimation() }
            }
        }
    }

    private fun getCategories() {
        // Both flags are reset before every request, so a retry hides the error view at once.
        error.value   = false
        loading.value = true
        // enqueue returns immediately and runs the call in the background. On Android, Retrofit
        // delivers the callbacks on the main thread by default.
        ApiInterface.create().getCategories().enqueue(object : Callback<List<Category>> {
            override fun onFailure(call: Call<List<Category>>, t: Throwable) {
                // Reached on network or conversion failures. The list keeps whatever it held
                // before.
                error.value   = true
                loading.value = false
            }

            override fun onResponse(
                call: Call<List<Category>>,
                response: Response<List<Category>>
            ) {
                // Loading ends for any HTTP response, including error statuses, before the body is
                // checked.
                loading.value = false
                // The body is null for responses that are not successful. In that case error is
                // raised and the old list stays behind the error view.
                if (response.body() != null) {
                    // The list is shared by every instance, so clearing it first stops a retry or
                    // a second CategoriesTab from adding the same categories twice.
                    categories.clear()
                    response.body()!!.forEach { cat ->
                        categories.add(Utils.translateCategory(cat))
                    }
                } else {
                    error.value = true
                }
            }
        })
    }

    companion object {
        /**
         * Lives in the companion object, so one list serves all instances and outlives any single
         * tab. Items are stored after passing through Utils.translateCategory.
         */
        var categories: SnapshotStateList<Category> = mutableStateListOf()

        /**
         * Retorna o ícone drawable para cada ID de categoria.
         */
        fun getCategoryIcon(id: Int): Int = when (id) {
            // Ids 45 and 54 have no branch here and, like any other unlisted id, fall through to
            // game_controller_ic.
            39 -> R.drawable.ic_cat_mais_baixados   // Mais Baixados
            40 -> R.drawable.ic_cat_acao             // Ação
            41 -> R.drawable.ic_cat_aventura         // Aventura
            42 -> R.drawable.ic_cat_corrida          // Corrida
            43 -> R.drawable.ic_cat_luta             // Luta
            44 -> R.drawable.ic_cat_tiro             // Tiro
            46 -> R.drawable.ic_cat_esportes         // Esportes
            47 -> R.drawable.ic_cat_rpg              // RPG
            48 -> R.drawable.ic_cat_terror           // Terror
            49 -> R.drawable.ic_cat_futebol          // Futebol
            50 -> R.drawable.ic_cat_estrategia       // Estratégia
            51 -> R.drawable.ic_cat_simulacao        // Simulação
            52 -> R.drawable.ic_cat_leves            // Leves
            53 -> R.drawable.ic_cat_portugues        // Português
            55 -> R.drawable.ic_cat_espanhol         // Espanhol
            56 -> R.drawable.ic_cat_mods             // Mods
            else -> R.drawable.game_controller_ic    // fallback
        }
    }
}
