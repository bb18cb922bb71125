// Stand-in for dev.romainguy:kotlin-math, which no registry serves: only the vector the app builds.
package dev.romainguy.kotlin.math

/** A 3-component vector (position in units, rotation in degrees). */
data class Float3(val x: Float = 0f, val y: Float = 0f, val z: Float = 0f)
