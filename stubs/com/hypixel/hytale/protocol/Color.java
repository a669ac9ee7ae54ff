// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.protocol;

/** A particle tint; the plugin sends none. */
public class Color {
}
