/*
 * Builds the emulation settings screen and two helpers for it. EmulationSettings stacks nine
 * section composables in a scrolling list, and each one gets the same SettingsSaves and Android
 * context. SelectItem draws a row of fixed-width tabs, highlights the chosen tab and reports taps
 * through a callback. getCycleRatePercentage turns a signed level into a percentage label.
 */
package app.norvinia.ps2.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.norvinia.ps2.Style

@Composable
fun EmulationSettings(settingsSaves: SettingsSaves) {

    val context = LocalContext.current
    // Each section gets a fixed key from 0 to 8, which gives every list item a stable identity.
    LazyColumn(Modifier.padding(10.dp).fillMaxSize()) {
  
        item(key = 0) { Cpu(settingsSaves, context) }

       item(key = 1) { SpeedHacks(settingsSaves, context) }

        item(key = 2) { Gpu(settingsSaves, context) }

        item(key = 3) { Audio(settingsSaves, context) }

       item(key = 4) { Input_(settingsSaves, context) }

        item(key = 5) { Advanced(settingsSaves, context) }

        item(key = 6) { GameFixes(settingsSaves, context) }

        item(key = 7) { Achievements(settingsSaves, context) }

        item(key = 8) { ConsoleConfig(settingsSaves, context) }

    }

}

@Composable
fun SelectItem(items:List<String>,selectedIndex:Int,onItemSelected:(Int)->Unit){

    // The argument is read only on first composition. After that the highlight follows taps, and a
    // new selectedIndex from the caller does not move it.
    val SelectedIndex= remember { mutableIntStateOf(selectedIndex) }

    // Height is fixed at 38dp and each tab is 75dp wide, so three items make a row 225dp wide.
    Row(verticalAlignment = Alignment.Top,modifier = Modifier.height(38.dp).padding(start = 0.dp,end = 5.dp) .clip(RoundedCornerShape(6.dp)) .background(Style.Color.background4)){

        for (index in items.indices) {
            val item = items[index]

            Box(modifier = Modifier.fillMaxHeight().background(color = if (SelectedIndex.intValue == index) Style.Color.primary else Style.Color.transparent, shape = RoundedCornerShape(10.dp))
                .clickable {
                    onItemSelected(index)
                    SelectedIndex.intValue = index
                }.width(75.dp), contentAlignment = Alignment.Center) {

                Text(item, color = if(SelectedIndex.intValue == index) Style.Color.background4 else Style.Color.textColor3,fontSize = 12.sp, fontWeight = if(SelectedIndex.intValue == index) FontWeight.Bold else FontWeight.Normal)

            }

        }
    }

}



fun getCycleRatePercentage(value: Int): String {

 // Levels 1 to 3 raise the shown rate and -1 to -3 lower it. Level 0 or any other value, such as
 // 5, gives "100%".
 return when(value){
     1 -> "130%"
     2 -> "180%"
     3 -> "300%"
     -3 -> "50%"
     -2 -> "60%"
     -1 -> "75%"

        else -> "100%"

    }

}
