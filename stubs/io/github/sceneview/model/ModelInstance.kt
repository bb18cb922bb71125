// Stand-in for io.github.sceneview (SceneView), which no registry serves: a loaded model.
package io.github.sceneview.model

/** A model loaded from [asset]; the stand-in keeps only its path. */
class ModelInstance(val asset: String)
