// Stand-in for io.github.sceneview (SceneView), which no registry serves: scene nodes as plain
// values the stand-in Scene draws from.
package io.github.sceneview.node

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.android.filament.Engine
import dev.romainguy.kotlin.math.Float3
import io.github.sceneview.model.ModelInstance

/** A node of the scene; a change of [position] or [rotation] redraws it. */
open class Node {
    var position by mutableStateOf(Float3())
    var rotation by mutableStateOf(Float3())

    /** Frees the node; the stand-in holds nothing native, so there is nothing to free. */
    open fun destroy() {}
}

/** The camera the scene is seen through. */
class CameraNode(val engine: Engine) : Node()

/** A model in the scene, scaled to [scaleToUnits] units. */
class ModelNode(
    val modelInstance: ModelInstance,
    val scaleToUnits: Float? = null,
    val centerOrigin: Float3? = null,
) : Node()
