// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.EntityEventSystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The systems registered for one kind of store, run in the order they were registered. */
public class ComponentRegistry<E> {
    private final List<EntityEventSystem<E, ?>> systems = new CopyOnWriteArrayList<>();

    public void registerSystem(EntityEventSystem<E, ?> system) {
        systems.add(system);
    }

    /** Hands an event of the entity ref to every system that takes its type. */
    public void invoke(Store<E> store, Ref<E> ref, Object event) {
        var chunk = new ArchetypeChunk<>(store, List.of(ref));
        var commandBuffer = new CommandBuffer<>(store);
        for (var system : systems) system.invoke(chunk, store, commandBuffer, event);
    }
}
