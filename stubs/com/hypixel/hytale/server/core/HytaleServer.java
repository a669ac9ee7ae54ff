// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * The server: one world, the plugin loaded by its manifest, and the players' actions played one line each
 * (see README.md) on the world's thread.
 */
public class HytaleServer {
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(1, task -> {
        var t = new Thread(task, "HytaleServer-Scheduler");
        t.setDaemon(true);
        return t;
    });
    private static final String OPEN = "_OpenDoor";

    private final ComponentRegistry<EntityStore> systems = new ComponentRegistry<>();
    private final CommandRegistry commands = new CommandRegistry();
    private final PermissionsModule permissions = new PermissionsModule();
    private final Universe universe = new Universe();
    private final World world = universe.addWorld("default");
    private final JavaPlugin plugin;

    public HytaleServer() throws Exception {
        plugin = JavaPlugin.load(new JavaPluginInit(systems, commands));
        System.out.println("Loaded " + plugin.getClass().getSimpleName());
    }

    public void shutdown() {
        plugin.stop();
        System.out.println("Stopped " + plugin.getClass().getSimpleName());
    }

    /** Plays one line of input and waits until the world's thread has run it. */
    public void perform(String line) throws InterruptedException {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty()) return;
        if (w[0].equals("wait")) Thread.sleep(Long.parseLong(w[1]));
        else CompletableFuture.runAsync(() -> act(w, line), world::execute).join();
    }

    /**
     * In this stub, each player action (joining, moving, placing, using, breaking) arrives as a
     * typed line, and its events are raised here by hand; the real server receives these actions
     * from connected game clients.
     */
    private void act(String[] w, String line) {
        if (w[0].equals("op")) {
            permissions.addPermission(universe.join(w[1], world).getUuid(), "*");
            return;
        }
        if (w[0].equals("set")) {
            Vector3i pos = block(w, 1);
            chunkAt(pos).setBlock(pos.x, pos.y, pos.z, w[4], 0, 0);
            return;
        }
        PlayerRef player = universe.join(w[0], world);
        if (w[1].startsWith("/")) {
            commands.dispatch(player, line.substring(line.indexOf('/') + 1));
            return;
        }
        var transform = world.getEntityStore().getStore().getComponent(player.getReference(), TransformComponent.getComponentType());
        if (w[1].equals("move")) {
            transform.setPosition(new Vector3d(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])));
            return;
        }
        Vector3i pos = block(w, 2);
        WorldChunk chunk = chunkAt(pos);
        var blockType = chunk.getBlockType(pos.x, pos.y, pos.z);
        switch (w[1]) {
            case "place" -> {
                float yaw = Float.parseFloat(w[5]);
                String item = w.length > 6 ? w[6] : "Portal_Door";
                transform.setRotation(new Rotation3f(0, yaw, 0));
                int quarterTurn = Math.floorMod(Math.round(yaw / (float) (Math.PI / 2)), 4);
                chunk.setBlock(pos.x, pos.y, pos.z, item, (quarterTurn + 2) % 4, 0);
                invoke(player, new PlaceBlockEvent(new ItemStack(item), pos));
            }
            case "use" -> {
                var context = new UseBlockEvent.InteractionContext(w.length > 5 ? new ItemStack(w[5]) : null);
                invoke(player, new UseBlockEvent.Pre(context, pos, blockType));
                String id = blockType.getId();
                if (id.contains("Door")) {
                    String toggled = id.endsWith(OPEN) ? id.substring(0, id.length() - OPEN.length()) : id + OPEN;
                    chunk.setBlock(pos.x, pos.y, pos.z, toggled, chunk.getRotationIndex(pos.x, pos.y, pos.z), 0);
                }
                invoke(player, new UseBlockEvent.Post(context, pos, blockType));
            }
            case "break" -> {
                var event = new BreakBlockEvent(pos, blockType);
                invoke(player, event);
                if (!event.isCancelled()) chunk.setBlock(pos.x, pos.y, pos.z, "Empty", 0, 0);
            }
            default -> throw new IllegalArgumentException("unknown action: " + line);
        }
    }

    private static Vector3i block(String[] w, int from) {
        return new Vector3i(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    private WorldChunk chunkAt(Vector3i pos) {
        return world.getChunk(ChunkUtil.indexChunkFromBlock(pos.x, pos.z));
    }

    private void invoke(PlayerRef player, Object event) {
        systems.invoke(world.getEntityStore().getStore(), player.getReference(), event);
    }

    public static void main(String[] args) throws Exception {
        var server = new HytaleServer();
        var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                server.perform(line);
            } catch (RuntimeException e) {
                System.out.println("? " + line + " (" + (e.getCause() != null ? e.getCause() : e) + ")");
            }
        }
        server.shutdown();
    }
}
