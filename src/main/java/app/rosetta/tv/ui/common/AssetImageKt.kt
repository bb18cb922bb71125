package app.rosetta.tv.ui.common

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

// Empty box content.
internal val emptyBoxContent: @Composable BoxScope.() -> Unit = {  }
