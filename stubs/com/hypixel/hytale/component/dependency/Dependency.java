// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.component.dependency;

/** Where a system runs among the others. */
public interface Dependency<E> {
}
