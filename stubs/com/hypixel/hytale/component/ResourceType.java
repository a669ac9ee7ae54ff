// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.component;

/** The key of one store-wide resource. */
public final class ResourceType<E, T> {
}
