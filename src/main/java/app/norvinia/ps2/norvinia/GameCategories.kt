package app.norvinia.ps2.norvinia

import app.norvinia.ps2.norvinia.models.Category

/** Game categories loaded from the server at start. */
object GameCategories {
    var categories: List<Category> = emptyList()
}
