package app.norvinia.ps2.norvinia.removeAdsV2

/** One benefit of the subscription plans; [availableIn] holds the tier names (PLUS, PRO, PREMIUM) that include it. */
data class BenefitItem(
    val availableIn: List<String>,
    val title: String,
    val description: String,
) {
    /** Second name of [availableIn]. */
    val planNames: List<String> get() = availableIn
}
