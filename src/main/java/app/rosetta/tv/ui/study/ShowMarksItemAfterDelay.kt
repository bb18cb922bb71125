package app.rosetta.tv.ui.study

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun showMarksItemAfterDelay(index: Int, shown: MutableState<Boolean>) {
    // Staggers the reveal by 180 ms per position: index 0 shows at once, index 2 after 360 ms.
    delay(index * 180L)
    shown.value = true
}
