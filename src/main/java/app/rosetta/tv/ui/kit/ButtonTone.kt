/*
 * Four button tones, each mapped to its colors by skin().
 */
package app.rosetta.tv.ui.kit

enum class ButtonTone { Gold, Lime, Ember, Glass }
