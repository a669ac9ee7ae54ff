// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.component;

/** A reference to one entity of a store. */
public final class Ref<E> {
    private final Store<E> store;

    Ref(Store<E> store) {
        this.store = store;
    }

    public Store<E> getStore() {
        return store;
    }

    public boolean isValid() {
        return store.getRefs().contains(this);
    }
}
