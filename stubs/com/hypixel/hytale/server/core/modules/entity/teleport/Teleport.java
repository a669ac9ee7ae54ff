// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Put on an entity, moves it to the transform; the world applies it after the running task. */
public record Teleport(World world, Transform transform) {
    private static final ComponentType<EntityStore, Teleport> TYPE = new ComponentType<>();

    public static ComponentType<EntityStore, Teleport> getComponentType() {
        return TYPE;
    }

    public static Teleport createForPlayer(World world, Transform transform) {
        return new Teleport(world, transform);
    }
}
