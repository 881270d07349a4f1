package app.norvinia.ps2

/**
 * Second name of [app.norvinia.ps2.norvinia.Style], under which part of the code imports it. Kotlin
 * reaches no nested object through a typealias, so the part it uses is handed on here.
 */
object Style {
    @JvmField val Color = app.norvinia.ps2.norvinia.Style.Color
}
