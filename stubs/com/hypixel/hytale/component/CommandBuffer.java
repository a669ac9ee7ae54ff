// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.component;

/** A system's view of the store it runs on. */
public class CommandBuffer<E> {
    private final Store<E> store;

    public CommandBuffer(Store<E> store) {
        this.store = store;
    }

    public E getExternalData() {
        return store.getExternalData();
    }
}
