// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.protocol;

public record Position(double x, double y, double z) {
}
