package app.rosetta.tv.ui.collection
