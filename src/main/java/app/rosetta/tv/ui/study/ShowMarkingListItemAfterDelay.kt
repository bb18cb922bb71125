package app.rosetta.tv.ui.study

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun showMarkingListItemAfterDelay(index: Int, shown: MutableState<Boolean>) {
    // Staggers the reveal by 140 ms per position: index 0 shows at once, index 3 after 420 ms.
    delay(index * 140L)
    shown.value = true
}
