package app.norvinia.ps2.norvinia.dialogs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Staggers the fill so each entry lights up 300 ms after the previous one.
suspend fun appReviewFillDelay(index : Int, isFilled: MutableState<Boolean>){
    // Index 0 fills at once; index 3 waits 900 ms.
    delay(index*300L)
    isFilled.value = true
}
