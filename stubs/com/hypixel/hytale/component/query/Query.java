// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.component.query;

/** Which entities a system is run for. */
public interface Query<E> {
}
