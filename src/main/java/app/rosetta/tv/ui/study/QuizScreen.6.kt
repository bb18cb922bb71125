package app.rosetta.tv.ui.study

import androidx.compose.runtime.State

// Reads the current progress value from a state holder for the loading screen.
private fun quizLoadingProgress(progress: State<Float>): Float = progress.value
