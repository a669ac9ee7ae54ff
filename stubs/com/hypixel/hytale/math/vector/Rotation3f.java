// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.math.vector;

/** A rotation in radians: x is the pitch, y the yaw, z the roll. */
public record Rotation3f(float x, float y, float z) {
}
