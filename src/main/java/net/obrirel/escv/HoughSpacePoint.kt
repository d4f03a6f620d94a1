/*
 * Pairs an OpenCV point with a horizontal flag and a double z; toString prints each on its own
 * line, z to three decimals.
 */
package net.obrirel.escv

import org.opencv.core.Point

data class HoughSpacePoint(var horizontal: Boolean, var p: Point, var z: Double) {
    override fun toString(): String {
        return String.format(
            "horizontal: ${horizontal}" +
                    "\np: ${p}" +
                    "\nz: %.3f",
            z
        )
    }
}
