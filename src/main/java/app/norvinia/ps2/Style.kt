package app.norvinia.ps2

/**
 * Second name of [app.norvinia.ps2.norvinia.Style], under which part of the code imports it. Kotlin
 * reaches no nested object through a typealias, so each part is handed on here.
 */
object Style {
    @JvmField val Color = app.norvinia.ps2.norvinia.Style.Color
    @JvmField val Size = app.norvinia.ps2.norvinia.Style.Size
    @JvmField val Font = app.norvinia.ps2.norvinia.Style.Font
    const val noAdsPlanProduct1Id = app.norvinia.ps2.norvinia.Style.noAdsPlanProduct1Id
    const val noAdsPlanProduct2Id = app.norvinia.ps2.norvinia.Style.noAdsPlanProduct2Id
    const val noAdsPlanProduct3Id = app.norvinia.ps2.norvinia.Style.noAdsPlanProduct3Id
}
