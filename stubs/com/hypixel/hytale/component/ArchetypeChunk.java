// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.component;

import java.util.List;

/** Rows of entities handed to a system; an event's acting entity is row 0. */
public class ArchetypeChunk<E> {
    private final Store<E> store;
    private final List<Ref<E>> refs;

    public ArchetypeChunk(Store<E> store, List<Ref<E>> refs) {
        this.store = store;
        this.refs = refs;
    }

    public <T> T getComponent(int index, ComponentType<E, T> type) {
        return store.getComponent(refs.get(index), type);
    }
}
