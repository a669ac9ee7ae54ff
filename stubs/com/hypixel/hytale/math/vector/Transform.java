// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.math.vector;

import org.joml.Vector3d;

public record Transform(Vector3d position, Rotation3f rotation) {
}
