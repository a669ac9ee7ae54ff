// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Permissions granted per player UUID; "*" grants every permission (an operator). */
public class PermissionsModule {
    private static PermissionsModule instance;
    private final Map<UUID, Set<String>> granted = new ConcurrentHashMap<>();

    public PermissionsModule() {
        instance = this;
    }

    public static PermissionsModule get() {
        return instance;
    }

    public void addPermission(UUID uuid, String permission) {
        granted.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet()).add(permission);
    }

    public boolean hasPermission(UUID uuid, String permission) {
        var permissions = granted.getOrDefault(uuid, Set.of());
        return permissions.contains("*") || permissions.contains(permission);
    }
}
