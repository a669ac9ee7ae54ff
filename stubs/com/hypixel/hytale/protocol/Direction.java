// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.protocol;

public record Direction(float yaw, float pitch, float roll) {
}
