// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

/** A world: its chunks, its entities, and the one thread that runs its tasks. */
public class World {
    private final String name;
    private final EntityStore entityStore = new EntityStore(this);
    private final Map<Long, WorldChunk> chunks = new ConcurrentHashMap<>();
    private final ExecutorService thread;

    public World(String name) {
        this.name = name;
        thread = Executors.newSingleThreadExecutor(task -> {
            var t = new Thread(task, "World-" + name);
            t.setDaemon(true);
            return t;
        });
        var store = entityStore.getStore();
        store.putResource(EntityModule.get().getPlayerSpatialResourceType(), new SpatialResource<>((center, radius, results) -> {
            for (Ref<EntityStore> ref : store.getRefs()) {
                var transform = store.getComponent(ref, TransformComponent.getComponentType());
                if (store.getComponent(ref, PlayerRef.getComponentType()) != null && transform != null
                        && transform.getPosition().distance(center) <= radius) results.add(ref);
            }
        }));
    }

    public String getName() {
        return name;
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    /** Runs the task on this world's thread, then applies the teleports it put on entities. */
    public void execute(Runnable task) {
        thread.execute(() -> {
            try {
                task.run();
            } finally {
                applyTeleports();
            }
        });
    }

    /** The chunk at a chunk index, or null while nothing has loaded it. */
    @Nullable
    public WorldChunk getChunkIfLoaded(long index) {
        return chunks.get(index);
    }

    /** The chunk at a chunk index, loaded (new and empty) if it is not yet. */
    public WorldChunk getChunk(long index) {
        return chunks.computeIfAbsent(index, k -> new WorldChunk());
    }

    private void applyTeleports() {
        var store = entityStore.getStore();
        for (Ref<EntityStore> ref : store.getRefs()) {
            Teleport teleport = store.removeComponent(ref, Teleport.getComponentType());
            if (teleport == null) continue;
            var transform = store.getComponent(ref, TransformComponent.getComponentType());
            transform.setPosition(teleport.transform().position());
            transform.setRotation(teleport.transform().rotation());
            var pos = transform.getPosition();
            System.out.println(String.format(Locale.ROOT, "[%s] teleported to %.2f %.2f %.2f yaw %.2f",
                store.getComponent(ref, PlayerRef.getComponentType()).getUsername(), pos.x, pos.y, pos.z, transform.getRotation().y()));
        }
    }
}
