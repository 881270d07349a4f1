/*
 * Maps a list index to its game, then returns that game's content type.
 */
package app.norvinia.ps2.user.views

import app.norvinia.ps2.user.mygames.MyGame

class ContentTypeLambda(
    private val contentType: (MyGame) -> Any?,
    private val items: List<MyGame>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
