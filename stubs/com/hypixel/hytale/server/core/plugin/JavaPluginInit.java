// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** What the server hands a plugin it loads: the registries it registers into. */
public record JavaPluginInit(ComponentRegistry<EntityStore> entityStoreRegistry, CommandRegistry commandRegistry) {
}
