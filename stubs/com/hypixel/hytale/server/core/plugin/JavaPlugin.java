// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonParser;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** A server plugin: set up and started when loaded, shut down when the server stops. */
public abstract class JavaPlugin {
    private final JavaPluginInit init;

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
    }

    public ComponentRegistry<EntityStore> getEntityStoreRegistry() {
        return init.entityStoreRegistry();
    }

    public CommandRegistry getCommandRegistry() {
        return init.commandRegistry();
    }

    protected void setup() {}

    protected void start() {}

    protected void shutdown() {}

    /** Loads the plugin named by the Main of manifest.json on the class path, sets it up and starts it. */
    public static JavaPlugin load(JavaPluginInit init) throws Exception {
        try (var in = new InputStreamReader(JavaPlugin.class.getResourceAsStream("/manifest.json"), StandardCharsets.UTF_8)) {
            String main = JsonParser.parseReader(in).getAsJsonObject().get("Main").getAsString();
            JavaPlugin plugin = Class.forName(main).asSubclass(JavaPlugin.class).getConstructor(JavaPluginInit.class).newInstance(init);
            plugin.setup();
            plugin.start();
            return plugin;
        }
    }

    public void stop() {
        shutdown();
    }
}
