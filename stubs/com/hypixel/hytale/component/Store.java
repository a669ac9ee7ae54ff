// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps each entity's components by its Ref, and the store's resources. */
public class Store<E> {
    private final E externalData;
    private final Map<Ref<E>, Map<ComponentType<E, ?>, Object>> entities = new ConcurrentHashMap<>();
    private final Map<ResourceType<E, ?>, Object> resources = new ConcurrentHashMap<>();

    public Store(E externalData) {
        this.externalData = externalData;
    }

    public E getExternalData() {
        return externalData;
    }

    public Ref<E> addEntity() {
        var ref = new Ref<>(this);
        entities.put(ref, new ConcurrentHashMap<>());
        return ref;
    }

    public Set<Ref<E>> getRefs() {
        return entities.keySet();
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<E> ref, ComponentType<E, T> type) {
        return (T) entities.get(ref).get(type);
    }

    public <T> void putComponent(Ref<E> ref, ComponentType<E, T> type, T component) {
        entities.get(ref).put(type, component);
    }

    @SuppressWarnings("unchecked")
    public <T> T removeComponent(Ref<E> ref, ComponentType<E, T> type) {
        return (T) entities.get(ref).remove(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T getResource(ResourceType<E, T> type) {
        return (T) resources.get(type);
    }

    public <T> void putResource(ResourceType<E, T> type, T resource) {
        resources.put(type, resource);
    }
}
