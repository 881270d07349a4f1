/*
 * Turns a list index into the key of the game at that position.
 */
package app.norvinia.ps2.user.views

import app.norvinia.ps2.user.mygames.MyGame

class KeyLambda(
    private val key: (MyGame) -> Any,
    private val items: List<MyGame>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
