// Stand-in for com.google.android.filament (Filament), which no registry serves: the engine is only
// handed around, so it holds nothing; no native code and no GL.
package com.google.android.filament

/** The render engine handle shared by the scene and its loaders. */
class Engine
