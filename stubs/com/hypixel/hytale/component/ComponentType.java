// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.component;

/** The key of one kind of component in a store. */
public final class ComponentType<E, T> {
}
