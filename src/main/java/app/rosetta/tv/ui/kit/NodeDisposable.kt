package app.rosetta.tv.ui.kit

import androidx.compose.runtime.DisposableEffectResult
import io.github.sceneview.node.Node

/** Destroys the node when the effect leaves composition. */
private class NodeDisposable(private val node: Node) : DisposableEffectResult {
    /**
     * The node is destroyed here and must not be used afterwards.
     */
    override fun dispose() {
        node.destroy()
    }
}
