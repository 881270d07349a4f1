package app.norvinia.ps2.user.views

// Default content type: every item gets null
object MyGameCardDefaultKey : (Any?) -> Any? {
    /**
     * Ignores its argument; every input yields the same null.
     */
    override fun invoke(p1: Any?): Any? = null
}
