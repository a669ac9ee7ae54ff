// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.joml.Vector3d;

/** The server's worlds and players. */
public class Universe {
    private static Universe instance;
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<String, PlayerRef> players = new ConcurrentHashMap<>();

    public Universe() {
        instance = this;
    }

    public static Universe get() {
        return instance;
    }

    public World addWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    @Nullable
    public World getWorld(String name) {
        return worlds.get(name);
    }

    public Collection<PlayerRef> getPlayers() {
        return players.values();
    }

    /** The player of that name; one not yet here joins the world at its origin, with a UUID that the name gives. */
    public PlayerRef join(String username, World world) {
        return players.computeIfAbsent(username, name -> {
            var store = world.getEntityStore().getStore();
            Ref<EntityStore> ref = store.addEntity();
            var player = new PlayerRef(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name, ref);
            store.putComponent(ref, PlayerRef.getComponentType(), player);
            store.putComponent(ref, TransformComponent.getComponentType(), new TransformComponent(new Vector3d(), new Rotation3f(0, 0, 0)));
            return player;
        });
    }
}
