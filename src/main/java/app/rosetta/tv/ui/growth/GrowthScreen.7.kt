package app.rosetta.tv.ui.growth
