// Stand-in for io.github.sceneview (SceneView), which no registry serves. There is no 3D renderer
// here: Scene draws each model as a filled circle in a colour taken from its asset path, moved by
// the node's position, and calls onFrame every frame. No native code and no GL, so it runs under
// Robolectric.
package io.github.sceneview

import android.content.Context
import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.google.android.filament.Engine
import io.github.sceneview.loaders.EnvironmentLoader
import io.github.sceneview.loaders.MaterialLoader
import io.github.sceneview.loaders.ModelLoader
import io.github.sceneview.node.CameraNode
import io.github.sceneview.node.ModelNode
import io.github.sceneview.node.Node

/** Makers of the engine and loaders. */
object SceneView {
    /** The GL context the engine would share; there is none here. */
    fun createEglContext(): Any = Unit
    fun createEngine(eglContext: Any) = Engine()
    fun createModelLoader(engine: Engine, context: Context) = ModelLoader(engine, context)
    fun createMaterialLoader(engine: Engine, context: Context) = MaterialLoader(engine, context)
    fun createEnvironmentLoader(engine: Engine, context: Context) = EnvironmentLoader(engine, context)
}

/** A camera node kept across recompositions, set up by [apply]. */
@Composable
fun rememberCameraNode(engine: Engine, apply: CameraNode.() -> Unit = {}) =
    remember(engine) { CameraNode(engine).apply(apply) }

/**
 * The scene: each [ModelNode] of [childNodes] as a filled circle, shifted by its position (one
 * unit is its radius). [onFrame] gets each frame's time in nanoseconds. Camera gestures are not
 * stood in for, so [cameraManipulator] is ignored.
 */
@Composable
fun Scene(
    modifier: Modifier = Modifier,
    engine: Engine,
    modelLoader: ModelLoader,
    materialLoader: MaterialLoader,
    environmentLoader: EnvironmentLoader,
    isOpaque: Boolean = true,
    cameraNode: CameraNode,
    childNodes: List<Node> = emptyList(),
    cameraManipulator: Any? = null,
    onFrame: ((frameTimeNanos: Long) -> Unit)? = null,
) {
    val frame = rememberUpdatedState(onFrame)
    LaunchedEffect(Unit) {
        while (true) withInfiniteAnimationFrameNanos { frame.value?.invoke(it) }
    }
    Canvas(modifier) {
        if (isOpaque) drawRect(Color.Black)
        for (node in childNodes.filterIsInstance<ModelNode>()) {
            val r = size.minDimension * 0.4f
            val hue = (node.modelInstance.asset.hashCode() and 0x7fffffff) % 360
            drawCircle(
                Color.hsv(hue.toFloat(), 0.55f, 0.95f), r,
                center + Offset(node.position.x * r, -node.position.y * r),
            )
        }
    }
}
