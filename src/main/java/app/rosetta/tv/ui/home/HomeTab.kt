/*
 * Seven fixed tabs; declaration order sets each tab's ordinal.
 */
package app.rosetta.tv.ui.home

enum class HomeTab { Codex, Passport, Shop, Stone, Growth, Raid, Quiz }
