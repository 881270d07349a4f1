package app.norvinia.ps2.norvinia.removeAdsV2

/** Subscription tiers (products sub_plus, sub_pro, sub_premium). */
enum class Plan { PlUS, PRO, PREMIUM }
