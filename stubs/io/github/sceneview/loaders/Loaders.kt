// Stand-in for io.github.sceneview (SceneView), which no registry serves: the loaders the app holds.
// Nothing is parsed or uploaded; no native code and no GL.
package io.github.sceneview.loaders

import android.content.Context
import com.google.android.filament.Engine
import io.github.sceneview.model.ModelInstance

/** Loads glTF models from the app's assets. */
class ModelLoader(val engine: Engine, val context: Context) {
    /** A model instance for the asset at [assetFileLocation]. */
    fun createModelInstance(assetFileLocation: String) = ModelInstance(assetFileLocation)
}

/** Loads materials. */
class MaterialLoader(val engine: Engine, val context: Context)

/** Loads lighting environments. */
class EnvironmentLoader(val engine: Engine, val context: Context)
