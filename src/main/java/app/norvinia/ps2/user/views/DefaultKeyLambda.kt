package app.norvinia.ps2.user.views

// Default content type: every item gets null
object DefaultKeyLambda : (Any?) -> Any? {
    /**
     * Ignores its argument and returns the same null for every input.
     */
    override fun invoke(p1: Any?): Any? = null
}
