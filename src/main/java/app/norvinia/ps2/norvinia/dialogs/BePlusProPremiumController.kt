package app.norvinia.ps2.norvinia.dialogs

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

/** Visibility of the "be PRO/PREMIUM" upsell (BePlusProPremiumDialog). */
class BePlusProPremiumController : ViewModel() {
    var showDialog by mutableStateOf(false)
}
