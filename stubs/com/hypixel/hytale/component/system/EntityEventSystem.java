// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.query.Query;

import java.util.Set;

import javax.annotation.Nullable;

/** A system that handles the events of type V that an entity raises. */
public abstract class EntityEventSystem<E, V> {
    private final Class<V> eventType;

    protected EntityEventSystem(Class<V> eventType) {
        this.eventType = eventType;
    }

    @Nullable
    public abstract Query<E> getQuery();

    public abstract Set<Dependency<E>> getDependencies();

    public abstract void handle(int index, ArchetypeChunk<E> chunk, Store<E> store, CommandBuffer<E> commandBuffer, V event);

    /** Handles the event of the chunk's row 0 when it is of this system's type. */
    public void invoke(ArchetypeChunk<E> chunk, Store<E> store, CommandBuffer<E> commandBuffer, Object event) {
        if (eventType.isInstance(event)) handle(0, chunk, store, commandBuffer, eventType.cast(event));
    }
}
