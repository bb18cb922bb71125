package app.rosetta.tv.ui.kit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import dev.romainguy.kotlin.math.Float3
import io.github.sceneview.Scene
import io.github.sceneview.node.ModelNode
import io.github.sceneview.rememberCameraNode
import kotlin.math.sin

/**
 * A glTF model on a transparent Filament surface, spun around its vertical axis with a slight
 * rocking tilt and a gentle bob. Engine and loaders come from [Shared3D], shared process-wide.
 */
@Composable
fun Model3D(
    asset: String,
    modifier: Modifier = Modifier,
    units: Float = 1.7f,
    spinDegPerSec: Float = 50f,
    tilt: Float = 10f,
) {
    val context = LocalContext.current
    val shared = remember { Shared3D.get(context) }
    val engine = shared.engine
    val modelLoader = shared.modelLoader

    // The camera is 3.4 units out on z, twice the default 1.7-unit model size.
    val camera = rememberCameraNode(engine) { position = Float3(z = 3.4f) }
    // This is built once per composition, so a later asset or units value does not rebuild it.
    val model = remember {
        ModelNode(
            modelInstance = modelLoader.createModelInstance(asset),
            scaleToUnits = units,
            centerOrigin = Float3(0f, 0f, 0f),
        )
    }
    // The node is destroyed when it leaves composition, because remember alone does not free it.
    DisposableEffect(model) { onDispose { model.destroy() } }

    // Zero means no frame has arrived yet, and the first frame's nanosecond time becomes the
    // origin.
    val t0 = remember { mutableLongStateOf(0L) }
    // Pitch rocks 5 degrees either side of tilt, yaw turns 50 degrees per second (one turn every
    // 7.2 s), and the bob is ±0.06 units.
    Scene(
        modifier = modifier,
        engine = engine,
        modelLoader = modelLoader,
        materialLoader = shared.materialLoader,
        environmentLoader = shared.environmentLoader,
        isOpaque = false,
        cameraNode = camera,
        childNodes = listOf(model),
        cameraManipulator = null,
        // Seconds since the first frame drive the spin, the tilt wobble and the bob.
        onFrame = { frameTime ->
            if (t0.longValue == 0L) t0.longValue = frameTime
            val t = (frameTime - t0.longValue) / 1e9f
            model.rotation = Float3(sin(1.3f * t) * 5f + tilt, t * spinDegPerSec)
            model.position = Float3(y = sin(2.1f * t) * 0.06f)
        },
    )
}
