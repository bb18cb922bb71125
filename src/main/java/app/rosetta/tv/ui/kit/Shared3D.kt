/*
 * Builds one Filament engine with its SceneView model, material and environment loaders on the
 * first get call, then hands out that same set for the rest of the process.
 */
package app.rosetta.tv.ui.kit

import android.content.Context
import com.google.android.filament.Engine
import io.github.sceneview.SceneView
import io.github.sceneview.loaders.EnvironmentLoader
import io.github.sceneview.loaders.MaterialLoader
import io.github.sceneview.loaders.ModelLoader

/** One engine + the loaders, for the whole process. See [Model3D]. */
internal class Shared3D private constructor(context: Context) {
    val engine: Engine = SceneView.createEngine(SceneView.createEglContext())
    val modelLoader: ModelLoader = SceneView.createModelLoader(engine, context)
    val materialLoader: MaterialLoader = SceneView.createMaterialLoader(engine, context)
    val environmentLoader: EnvironmentLoader = SceneView.createEnvironmentLoader(engine, context)

    companion object {
        @Volatile private var instance: Shared3D? = null
        // The volatile read skips the lock once the instance exists; the second check inside the
        // lock stops two racing callers from each building an engine.
        fun get(context: Context): Shared3D =
            instance ?: synchronized(this) {
                instance ?: Shared3D(context.applicationContext).also { instance = it }
            }
    }
}
