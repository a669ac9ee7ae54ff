package de.fenmenex.portaldoors;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

public class FenmenexPortalDoors extends JavaPlugin {

    // ── Constants ────────────────────────────────────────────────
    private static final String PORTAL_DOOR_MATCH = "Portal_Door";
    private static final String LINK_ITEM_ID = "Ingredient_Life_Essence";
    private static final String PARTICLE_SYSTEM = "GPD_DoorPortal";
    private static final long SCAN_INTERVAL_MS = 50;       // ticks for teleport detection (fast)
    private static final long PAIR_TIMEOUT_MS = 60_000;    // 60s to pair
    private static final long TELEPORT_COOLDOWN_MS = 3_000; // 3s after teleport before next trigger
    private static final long PARTICLE_RESPAWN_MS = 2_000;
    /**
     * The zone is checked per axis, so it is a square of 1.5 blocks around the block centre.
     */
    private static final double WALK_RADIUS_XZ = 0.75;    // ~1.5 blocks diameter walkthrough zone
    private static final double EXIT_DISTANCE = 1.4;       // distance to place player in front of exit door

    // ── State ────────────────────────────────────────────────────
    private static FenmenexPortalDoors instance;
    /**
     * Keyed by posKey. Every change here must be mirrored in posIndex.
     */
    private final ConcurrentHashMap<String, PortalDoor> doors = new ConcurrentHashMap<>();
    // worldName -> packedPos(x,y,z) -> door: O(1) lookups in hot paths instead of O(n) scans
    private final ConcurrentHashMap<String, ConcurrentHashMap<Long, PortalDoor>> posIndex = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, PendingPair> pendingPairs = new ConcurrentHashMap<>();
    /**
     * Player UUID to the time of that player's last teleport.
     */
    private final ConcurrentHashMap<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Vector3d> lastPositions = new ConcurrentHashMap<>();
    private Path dataFile;
    private Path configFile;
    private boolean craftingEnabled = true;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private ScheduledFuture<?> scanTask;
    private ScheduledFuture<?> particleTask;

    // ── Particle tune (runtime) ────────────────────────────────────
    private volatile float tunePitch = 0.0f;
    private volatile float tuneYawOffset = 0.0f;
    /**
     * π/2 as a float.
     */
    private volatile float tuneRoll = 1.5707964f;
    private volatile float tuneScale = 0.2f;
    private volatile int orientAxis = 0; // 0=YAW,1=PITCH,2=ROLL,3=OFF
    private volatile float tuneWidth = 0.9f;  // grid width in blocks (portal width)
    private volatile float tuneHeight = 1.9f; // grid height in blocks
    private volatile int tuneCols = 2;
    private volatile int tuneRows = 4;
    private volatile float tuneCenterY = 1.0f; // vertical center offset (blocks above feet)

    public FenmenexPortalDoors(@Nonnull JavaPluginInit init) {
        super(init);
    }

    public static FenmenexPortalDoors get() { return instance; }

    private void dbg(String msg) {
    }

    // ── Data model ───────────────────────────────────────────────

    public static class PendingPair {
        /**
         * posKey of the first door clicked while pairing.
         */
        public String doorKey;
        public long timestampMs;
        public PendingPair(String doorKey) {
            this.doorKey = doorKey;
            // Pairing expires PAIR_TIMEOUT_MS after this stamp.
            this.timestampMs = System.currentTimeMillis();
        }
    }

    public static class PortalDoor {
        public String ownerUuid;
        public String ownerName;
        public String worldName;
        public int x, y, z;
        public float yaw;
        @Nullable public String pairKey;     // key of paired door
        public boolean isOpen = false;       // local tracking of open state
        public transient long lastParticleMs;

        public PortalDoor() {}

        public PortalDoor(String ownerUuid, String ownerName, String worldName,
                          int x, int y, int z, float yaw) {
            this.ownerUuid = ownerUuid;
            this.ownerName = ownerName;
            this.worldName = worldName;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
        }

        public Vector3d centerPos() {
            // Horizontal centre of the block, one block above its base.
            return new Vector3d(x + 0.5, y + 1.0, z + 0.5);
        }

        /** Exit position: just in front of this door's facing direction */
        public Vector3d exitPos() {
            // Offset along the door's facing. At yaw 0 the offset is (0, -1.4), so the exit is
            // (x+0.5, y+0.1, z-0.9). At yaw π/2 it is (-1.4, ~0). The 1.4 distance is larger than
            // WALK_RADIUS_XZ, so on the facing axis the arrival point lies outside the destination
            // door's zone.
            double ox = -Math.sin(yaw) * EXIT_DISTANCE;
            double oz = -Math.cos(yaw) * EXIT_DISTANCE;
            // Arrival pos is placed outside the exit door so the player doesn't immediately re-trigger.
            return new Vector3d(x + 0.5 + ox, y + 0.1, z + 0.5 + oz);
        }

        /** Look yaw: the door's own yaw */
        public float exitYaw() {
            return yaw;
        }
    }

    // ── Plugin lifecycle ─────────────────────────────────────────

    @Override
    protected void setup() {
        instance = this;
        dataFile = Paths.get("plugins", "FenmenexPortalDoors", "doors.json");
        configFile = Paths.get("plugins", "FenmenexPortalDoors", "config.json");
        // Config and data are loaded before the systems are registered, so the first events
        // already see the saved doors.
        loadConfig();
        loadData();

        getEntityStoreRegistry().registerSystem(new DoorPlaceSystem());
        getEntityStoreRegistry().registerSystem(new DoorBreakSystem());
        getEntityStoreRegistry().registerSystem(new DoorUseSystem());
        getEntityStoreRegistry().registerSystem(new DoorUsePreSystem());
        getCommandRegistry().registerCommand(new GpdCommand());
    }

    @Override
    protected void start() {
        scanTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            // Throwable is caught because a scheduleAtFixedRate task that throws is never run
            // again.
            try { scanAllPlayers(); } catch (Throwable ignored) {}
        }, SCAN_INTERVAL_MS, SCAN_INTERVAL_MS, TimeUnit.MILLISECONDS);

        particleTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            try { particleAndCleanupTick(); } catch (Throwable ignored) {}
        }, 1500, 1500, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void shutdown() {
        // cancel(false) lets a run already in progress finish before the final save.
        if (scanTask != null) scanTask.cancel(false);
        if (particleTask != null) particleTask.cancel(false);
        saveData();
    }

    // ── Persistence (JSON) ───────────────────────────────────────

    private void loadData() {
        try {
            Files.createDirectories(dataFile.getParent());
            if (!Files.exists(dataFile)) return;
            String json = new String(Files.readAllBytes(dataFile));
            Type type = new TypeToken<Map<String, PortalDoor>>() {}.getType();
            // Gson returns null for an empty file. In that case the in-memory map stays as it is.
            Map<String, PortalDoor> loaded = gson.fromJson(json, type);
            if (loaded != null) {
                doors.clear();
                doors.putAll(loaded);
                // posIndex is derived from doors and must be rebuilt whenever doors is replaced
                // wholesale.
                rebuildIndex();
            }
        } catch (Exception e) {
            // keep the file that could not be read: the next save would overwrite it
            try {
                Path kept = dataFile.resolveSibling("doors.json." + System.currentTimeMillis() + ".bak");
                Files.move(dataFile, kept);
                System.err.println("[FenmenexPortalDoors] Could not load " + dataFile + " (" + e + "), kept as " + kept);
            } catch (Exception ignored) {}
        }
    }

    private void saveData() {
        try {
            Files.createDirectories(dataFile.getParent());
            // PortalDoor's public field names are the JSON keys in doors.json, so renaming a field
            // changes the file format. Transient lastParticleMs is left out of the file.
            String json = gson.toJson(doors);
            Files.write(dataFile, json.getBytes());
        } catch (Exception e) {
        }
    }

    private void loadConfig() {
        try {
            Files.createDirectories(configFile.getParent());
            // A missing config file is created with the defaults.
            if (!Files.exists(configFile)) { saveConfig(); return; }
            String json = new String(Files.readAllBytes(configFile));
            com.google.gson.JsonObject obj = gson.fromJson(json, com.google.gson.JsonObject.class);
            if (obj != null && obj.has("craftingEnabled")) {
                craftingEnabled = obj.get("craftingEnabled").getAsBoolean();
            }
        } catch (Exception e) {
        }
    }

    private void saveConfig() {
        try {
            com.google.gson.JsonObject obj = new com.google.gson.JsonObject();
            obj.addProperty("craftingEnabled", craftingEnabled);
            obj.addProperty("_comment", "craftingEnabled: toggles portal door recipes (not runtime-toggleable yet)");
            Files.createDirectories(configFile.getParent());
            Files.write(configFile, gson.toJson(obj).getBytes());
        } catch (Exception e) {
        }
    }

    // ── Position index helpers ───────────────────────────────────

    private static String posKey(String worldName, int x, int y, int z) {
        // Format is world:x:y:z. Example: world "w" at 10, 64, -3 gives "w:10:64:-3". These
        // strings are the keys of doors and the values of pairKey.
        return worldName + ":" + x + ":" + y + ":" + z;
    }

    /** Pack x,y,z into a single long for O(1) map lookups. x/z: 26 bits (±33M), y: 12 bits */
    private static long packPos(int x, int y, int z) {
        // x goes into bits 38-63, y into bits 26-37 and z into bits 0-25. The masks keep each part
        // inside its own field, and negative values wrap, so x = -1 packs as 0x3FFFFFF.
        // Coordinates that differ by 2^26 in x or z, or by 4096 in y, pack to the same long and
        // share one index slot. Example: packPos(1, 2, 3) = (1 << 38) | (2 << 26) | 3.
        return ((long)(x & 0x3FFFFFF) << 38) | ((long)(y & 0xFFF) << 26) | (z & 0x3FFFFFF);
    }

    private void indexAdd(PortalDoor door) {
        if (door == null || door.worldName == null) return;
        posIndex.computeIfAbsent(door.worldName, k -> new ConcurrentHashMap<>())
                .put(packPos(door.x, door.y, door.z), door);
    }

    private void indexRemove(PortalDoor door) {
        if (door == null || door.worldName == null) return;
        ConcurrentHashMap<Long, PortalDoor> worldMap = posIndex.get(door.worldName);
        if (worldMap != null) {
            // The two-argument remove only deletes the slot if it still maps to this door, so a
            // newer door that shares the packed slot stays indexed.
            worldMap.remove(packPos(door.x, door.y, door.z), door);
            if (worldMap.isEmpty()) posIndex.remove(door.worldName, worldMap);
        }
    }

    /** Rebuild the position index from the doors map (used after loadData) */
    private void rebuildIndex() {
        posIndex.clear();
        for (PortalDoor d : doors.values()) indexAdd(d);
    }

    // ── Permission helper ────────────────────────────────────────

    private static boolean isOp(PlayerRef player) {
        try {
            // Operator here means holding the "*" permission. Any failure in the lookup counts as
            // not an operator.
            return PermissionsModule.get().hasPermission(player.getUuid(), "*");
        } catch (Exception e) {
            return false;
        }
    }

    // ── Helpers ──────────────────────────────────────────────────

    /** Matches "Portal_Door" in any block or item variant. */
    private static boolean isPortalDoorId(@Nullable String id) {
        return id != null && id.contains(PORTAL_DOOR_MATCH);
    }

    private static float snapYaw(float yaw) {
        float tau = (float)(Math.PI * 2);
        float quarter = (float)(Math.PI / 2);
        // Normalizes into [0, 2π) so negative yaws round the same way as positive ones.
        float normalized = ((yaw % tau) + tau) % tau;
        int quarter_turn = Math.round(normalized / quarter);
        // The round can give 4 just below a full turn, and % 4 folds that back to 0. Example: -0.1
        // normalizes to about 6.183, 6.183 / (π/2) is about 3.94, which rounds to 4 and returns 0.
        // A yaw of 2.0 gives 1.27, which rounds to 1 and returns π/2.
        return (quarter_turn % 4) * quarter;
    }

    // ── ECS Systems ──────────────────────────────────────────────

    /** Detects Portal_Door placement: reads yaw directly from TransformComponent. */
    public class DoorPlaceSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        public DoorPlaceSystem() { super(PlaceBlockEvent.class); }

        @Nullable @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Nonnull @Override
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb,
                           @Nonnull PlaceBlockEvent event) {
            try {
                var item = event.getItemInHand();
                String itemId = item != null ? item.getItemId() : null;
                dbg("PlaceBlockEvent: itemId=" + itemId);
                if (itemId == null || !isPortalDoorId(itemId)) return;

                PlayerRef player = chunk.getComponent(index, PlayerRef.getComponentType());
                if (player == null) return;

                Vector3i targetBlock = event.getTargetBlock();
                if (targetBlock == null) return;

                World world = cb.getExternalData().getWorld();
                if (world == null) return;

                // Read yaw directly from the placing player's TransformComponent, snapped to a quarter turn.
                var playerTransform = chunk.getComponent(index, TransformComponent.getComponentType());
                // Without a transform the door faces yaw 0 until the particle tick reads the real
                // rotation from the block.
                float yaw = playerTransform != null ? snapYaw(playerTransform.getRotation().y()) : 0f;

                // The door is keyed by world name and the position of the event's target block. A
                // door already stored under that key is replaced.
                String key = posKey(world.getName(), targetBlock.x(), targetBlock.y(), targetBlock.z());
                PortalDoor door = new PortalDoor(
                    player.getUuid().toString(), player.getUsername(), world.getName(),
                    targetBlock.x(), targetBlock.y(), targetBlock.z(), yaw);
                doors.put(key, door);
                indexAdd(door);
                saveData();

                dbg("Portal door registered at " + key + " by " + player.getUsername() + " yaw=" + yaw);
                player.sendMessage(Message.raw("Portal door placed. To pair: hold Life Essence and click both doors (within 60s)."));
            } catch (Exception e) {
                dbg("PlaceBlockEvent error: " + e);
            }
        }
    }

    /** Unregisters Portal_Door from the map when broken. */
    public class DoorBreakSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        public DoorBreakSystem() { super(BreakBlockEvent.class); }

        @Nullable @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Nonnull @Override
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb,
                           @Nonnull BreakBlockEvent event) {
            try {
                BlockType blockType = event.getBlockType();
                if (blockType == null) return;
                String blockId = blockType.getId();
                if (!isPortalDoorId(blockId)) return;

                World world = cb.getExternalData().getWorld();
                if (world == null) return;
                Vector3i targetBlock = event.getTargetBlock();
                if (targetBlock == null) return;

                String key = posKey(world.getName(), targetBlock.x(), targetBlock.y(), targetBlock.z());
                PortalDoor door = doors.get(key);
                if (door == null) return;

                PlayerRef player = chunk.getComponent(index, PlayerRef.getComponentType());
                if (player == null) return;

                // Only the owner or a holder of the "*" permission may break a registered door.
                // For anyone else the break is cancelled.
                if (!player.getUuid().toString().equals(door.ownerUuid) && !isOp(player)) {
                    event.setCancelled(true);
                    player.sendMessage(Message.raw("Not your portal door! (Owner: " + door.ownerName + ")"));
                    return;
                }

                // Remove door from registry, then schedule a deferred cleanup of the block above.
                doors.remove(key);
                indexRemove(door);
                // Unlink the paired door if it still points back here
                if (door.pairKey != null) {
                    PortalDoor pd = doors.get(door.pairKey);
                    if (pd != null && key.equals(pd.pairKey)) {
                        pd.pairKey = null;
                    }
                }
                saveData();

                player.sendMessage(Message.raw("Portal door removed."));

                // After the break completes, clear any leftover door block one above.
                final int bx = targetBlock.x(), by = targetBlock.y(), bz = targetBlock.z();
                // The 100 ms delay lets the break finish first. The block check then runs on the
                // world's thread through world.execute.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        try {
                            BlockType aboveType = WorldBlocks.getBlockType(world, new Vector3i(bx, by + 1, bz));
                            String aboveId = aboveType != null ? aboveType.getId() : null;
                            dbg("Post-break above block: " + aboveId);
                            // Only an empty or portal-door block above is replaced, so an
                            // unrelated block stacked on the door is left alone.
                            if (aboveId == null || aboveId.isEmpty()
                                    || aboveId.contains("Empty")
                                    || aboveId.contains(PORTAL_DOOR_MATCH)
                                    || isPortalDoorId(aboveId)) {
                                WorldBlocks.setBlock(world, bx, by + 1, bz, "Empty", 1028);
                            }
                        } catch (Exception e) {
                            dbg("phantom cleanup error: " + e);
                        }
                    });
                }, 100, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
            }
        }
    }

    /** Diagnostic: fires AFTER any block interaction succeeds (chest, crafting table, etc.). */
    public class DoorUseSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Post> {
        public DoorUseSystem() { super(UseBlockEvent.Post.class); }

        @Nullable @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Nonnull @Override
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb,
                           @Nonnull UseBlockEvent.Post event) {
            try {
                BlockType blockType = event.getBlockType();
                String blockId = blockType != null ? blockType.getId() : null;
                var ctx = event.getContext();
                var item = ctx != null ? ctx.getHeldItem() : null;
                String itemId = item != null ? item.getItemId() : null;
                dbg("UseBlockEvent.Post: blockId=" + blockId + " itemId=" + itemId);
            } catch (Exception e) {
                dbg("UseBlockEvent.Post error: " + e);
            }
        }
    }

    /** Fires BEFORE a block is used; pairs two portal doors when clicked with the link item in hand. */
    public class DoorUsePreSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Pre> {
        public DoorUsePreSystem() { super(UseBlockEvent.Pre.class); }

        @Nullable @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Nonnull @Override
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb,
                           @Nonnull UseBlockEvent.Pre event) {
            try {
                BlockType blockType = event.getBlockType();
                String blockId = blockType != null ? blockType.getId() : null;
                var ctx = event.getContext();
                var item = ctx != null ? ctx.getHeldItem() : null;
                String itemId = item != null ? item.getItemId() : null;
                dbg("UseBlockEvent.Pre: blockId=" + blockId + " itemId=" + itemId);

                if (blockType == null || !isPortalDoorId(blockType.getId())) return;
                // The held item matches if its id contains the link item id, not only on an exact
                // match.
                if (itemId == null || !itemId.contains(LINK_ITEM_ID)) return;

                World world = cb.getExternalData().getWorld();
                if (world == null) return;

                Vector3i targetBlock = event.getTargetBlock();
                if (targetBlock == null) return;

                String key = posKey(world.getName(), targetBlock.x(), targetBlock.y(), targetBlock.z());
                PortalDoor door = doors.get(key);
                if (door == null) { dbg("Pre: door not in registry at " + key); return; }

                PlayerRef player = chunk.getComponent(index, PlayerRef.getComponentType());
                if (player == null) return;
                UUID uuid = player.getUuid();

                // Each click checks ownership of the clicked door only.
                if (!uuid.toString().equals(door.ownerUuid) && !isOp(player)) {
                    player.sendMessage(Message.raw("Not your portal door! Only the owner can pair it."));
                    return;
                }

                // A pending pair older than 60 s counts as none, and the click starts a fresh
                // pairing. At exactly 60000 ms this check already treats it as expired while
                // cleanupPendingPairs still keeps it.
                PendingPair pending = pendingPairs.get(uuid);
                boolean hasValidPending = pending != null
                    && System.currentTimeMillis() - pending.timestampMs < PAIR_TIMEOUT_MS;

                if (!hasValidPending) {
                    pendingPairs.put(uuid, new PendingPair(key));
                    player.sendMessage(Message.raw("Pairing started. Click the second portal door within 60s (with Life Essence in hand)."));
                    dbg("Pre: pairing started by " + player.getUsername() + " at " + key);
                    return;
                }

                // The pending entry is cleared before the remaining checks, so clicking the same
                // door or losing the first door ends the pairing attempt. The next click starts
                // over.
                pendingPairs.remove(uuid);
                if (key.equals(pending.doorKey)) {
                    player.sendMessage(Message.raw("That's the same door - pairing cancelled."));
                    return;
                }

                PortalDoor firstDoor = doors.get(pending.doorKey);
                if (firstDoor == null) {
                    player.sendMessage(Message.raw("First door no longer exists - pairing cancelled."));
                    return;
                }
                // Old partners that still point back are unlinked before relinking, so neither is
                // left pointing at a door that now points elsewhere.
                if (firstDoor.pairKey != null) {
                    PortalDoor other = doors.get(firstDoor.pairKey);
                    if (other != null && pending.doorKey.equals(other.pairKey)) other.pairKey = null;
                }
                if (door.pairKey != null) {
                    PortalDoor other = doors.get(door.pairKey);
                    if (other != null && key.equals(other.pairKey)) other.pairKey = null;
                }
                // Keys carry the world name, so the two doors may lie in different worlds.
                // triggerTeleport resolves the destination world from the paired door.
                firstDoor.pairKey = key;
                door.pairKey = pending.doorKey;
                saveData();

                dbg("Pre: Paired " + pending.doorKey + " <-> " + key);
                player.sendMessage(Message.raw("Portal doors paired! Walk through either door to teleport to the other."));
            } catch (Exception e) {
                dbg("UseBlockEvent.Pre error: " + e);
            }
        }
    }

    // ── Scan loop: detect players in portal doors via spatial resource ─────────

    private void scanAllPlayers() {
        if (doors.isEmpty()) return;
        // posIndex only holds worlds with at least one indexed door, because indexRemove drops a
        // world's map once it is empty.
        for (String worldName : posIndex.keySet()) {
            World world = Universe.get().getWorld(worldName);
            if (world == null) continue;
            // Scanning runs on each world's own thread, not on the scheduler thread.
            try { world.execute(() -> scanPlayersInWorld(world, worldName)); } catch (Exception ignored) {}
        }
    }

    private void scanPlayersInWorld(World world, String worldName) {
        long now = System.currentTimeMillis();

        Store<EntityStore> entityStore = world.getEntityStore().getStore();

        SpatialResource<Ref<EntityStore>, EntityStore> playerSpatial;
        try {
            playerSpatial = entityStore.getResource(EntityModule.get().getPlayerSpatialResourceType());
        } catch (Exception e) { return; }

        List<Ref<EntityStore>> nearby = new ArrayList<>();
        try {
            // Collects every player within 100000 blocks of the origin, not only players near a
            // door.
            playerSpatial.getSpatialStructure().collect(new Vector3d(0, 0, 0), 100000.0, nearby);
        } catch (Exception e) { return; }

        for (Ref<EntityStore> ref : nearby) {
            if (!ref.isValid()) continue;
            PlayerRef pr = entityStore.getComponent(ref, PlayerRef.getComponentType());
            if (pr == null) continue;

            TransformComponent tc = entityStore.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) continue;

            // Skip if on cooldown
            Long cd = cooldowns.get(pr.getUuid());
            // This skip comes before the position update below, so lastPositions is not refreshed
            // during the 3 s cooldown.
            if (cd != null && now - cd < TELEPORT_COOLDOWN_MS) continue;

            Vector3d pos = tc.getPosition();
            // Grab and update last position
            Vector3d lastPos = lastPositions.get(pr.getUuid());
            lastPositions.put(pr.getUuid(), new Vector3d(pos.x(), pos.y(), pos.z()));

            // Primary: check current position. Fallback: check last known position
            PortalDoor door = findDoorAt(worldName, pos);
            // A position that was inside the zone at the previous scan still counts on this one,
            // for example when the door was closed or unpaired then and is open now.
            if (door == null && lastPos != null) {
                door = findDoorAt(worldName, lastPos);
            }
            if (door == null || door.pairKey == null) continue;

            // Verify the block is there and is an OpenDoor variant
            BlockType bt = WorldBlocks.getBlockType(world, new Vector3i(door.x, door.y, door.z));
            // The live block id decides whether the door is open. Only an OpenDoor variant
            // teleports, and isOpen plays no part here.
            if (bt == null || !isPortalDoorId(bt.getId()) || !bt.getId().contains("OpenDoor")) continue;

            PortalDoor pairedDoor = doors.get(door.pairKey);
            if (pairedDoor == null) continue;

            // The cooldown is stamped before the teleport is queued, so it applies even when
            // triggerTeleport returns without teleporting.
            cooldowns.put(pr.getUuid(), now);
            // Dropping the stored position after a teleport stops the next scan's fallback from
            // matching the source door with the player's pre-teleport position.
            lastPositions.remove(pr.getUuid());
            triggerTeleport(ref, entityStore, pairedDoor, pr);
        }
    }

    // ── Particle tick: respawn portal VFX at open doors ──────────

    /**
     * Iterates over registered doors per world: removes entries whose block is loaded but no
     * longer a portal door, re-reads each door's yaw from the block rotation, and spawns
     * particles at open doors. Expired pending pairs are cleaned up afterwards.
     */
    private void particleAndCleanupTick() {
        if (doors.isEmpty()) {
            cleanupPendingPairs();
            return;
        }

        // Grouping by world lets each world check its doors in one task on its own thread.
        Map<String, List<PortalDoor>> byWorld = new HashMap<>();
        for (PortalDoor d : doors.values()) {
            byWorld.computeIfAbsent(d.worldName, k -> new ArrayList<>()).add(d);
        }

        for (Map.Entry<String, List<PortalDoor>> entry : byWorld.entrySet()) {
            World world = Universe.get().getWorld(entry.getKey());
            if (world == null) continue;
            final List<PortalDoor> worldDoors = entry.getValue();
            try {
                world.execute(() -> {
                    // worldDoors is a snapshot list, so removing entries from doors inside this
                    // loop does not disturb the iteration.
                    for (PortalDoor door : worldDoors) {
                        BlockType bt = WorldBlocks.getBlockType(world, new Vector3i(door.x, door.y, door.z));
                        // A null type is not treated as proof that the door is gone.
                        if (bt == null) continue; // no block info — keep the entry, skip this tick
                        if (!isPortalDoorId(bt.getId())) {
                            // Block is definitively not a portal door — remove the stale registry entry.
                            doors.remove(posKey(door.worldName, door.x, door.y, door.z));
                            indexRemove(door);
                            // Each removed entry triggers its own full save.
                            saveData();
                            continue;
                        }
                        // Self-heal yaw: read from the chunk's current block rotation each tick.
                        try {
                            var chunk = WorldBlocks.getChunk(world, ChunkUtil.indexChunkFromBlock(door.x, door.z));
                            if (chunk != null) {
                                int rotIdx = WorldBlocks.getRotationIndex(world, door.x, door.y, door.z);
                                // rotIdx+2 maps: 0->2(π), 1->3(3π/2), 2->0(0), 3->1(π/2)
                                float chunkYaw = (((rotIdx + 2) % 4) * (float)(Math.PI / 2));
                                // The yaw stored at placement is replaced by the block's rotation.
                                // The new value is only written to disk by the next saveData call.
                                if (Math.abs(chunkYaw - door.yaw) > 0.001) door.yaw = chunkYaw;
                            }
                        } catch (Exception ignored) {}
                        if (!bt.getId().contains("OpenDoor")) continue; // only render particles on open doors
                        spawnDoorParticles(door);
                    }
                });
            } catch (Exception ignored) {}
        }

        cleanupPendingPairs();
    }

    private PortalDoor findDoorAt(String worldName, Vector3d pos) {
        ConcurrentHashMap<Long, PortalDoor> worldMap = posIndex.get(worldName);
        if (worldMap == null || worldMap.isEmpty()) return null;
        // Check the block at the player's Y and one block below.
        int tx = (int) Math.floor(pos.x());
        int tyMax = (int) Math.floor(pos.y());
        int tz = (int) Math.floor(pos.z());
        // O(1) per candidate block — only 18 map lookups (2y × 3x × 3z) instead of scanning all doors
        for (int dy = -1; dy <= 0; dy++) {
            int checkY = tyMax + dy;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    PortalDoor door = worldMap.get(packPos(tx + dx, checkY, tz + dz));
                    if (door == null) continue;
                    double dx2 = pos.x() - (door.x + 0.5);
                    // The two axes are tested separately, so the walk-through zone is a 1.5 × 1.5
                    // square, not a circle.
                    if (Math.abs(dx2) > WALK_RADIUS_XZ) continue;
                    double dz2 = pos.z() - (door.z + 0.5);
                    if (Math.abs(dz2) > WALK_RADIUS_XZ) continue;
                    // The first hit in loop order is returned. The row one below the feet is
                    // checked before the feet row.
                    return door;
                }
            }
        }
        return null;
    }

    private void cleanupPendingPairs() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, PendingPair>> it = pendingPairs.entrySet().iterator();
        while (it.hasNext()) {
            if (now - it.next().getValue().timestampMs > PAIR_TIMEOUT_MS) it.remove();
        }
    }

    private void spawnDoorParticles(PortalDoor door) {
        try {
            Collection<PlayerRef> all = Universe.get().getPlayers();
            if (all == null || all.isEmpty()) return;

            double cx = door.x + 0.5;
            double cy = door.y + tuneCenterY;
            double cz = door.z + 0.5;

            float yaw = tuneYawOffset;
            float pitch = tunePitch;
            float roll = tuneRoll;
            // The door's own yaw is added to the axis chosen by orientAxis. Any value outside 0-2
            // leaves the tuned angles unchanged.
            switch (orientAxis) {
                case 0: yaw += door.yaw; break;
                case 1: pitch += door.yaw; break;
                case 2: roll += door.yaw; break;
                default: break;
            }
            com.hypixel.hytale.protocol.Direction dir = new com.hypixel.hytale.protocol.Direction(yaw, pitch, roll);

            // One packet per grid cell centre: columns run across the door (at right angles to exitPos), rows upright.
            for (int col = 0; col < tuneCols; col++) {
                for (int row = 0; row < tuneRows; row++) {
                    // Cell centres are spread evenly around the door centre. With 2 cols and width
                    // 0.9 the offsets are -0.225 and +0.225. With 4 rows and height 1.9 the
                    // vertical offsets are ±0.2375 and ±0.7125.
                    double across = ((col + 0.5) / tuneCols - 0.5) * tuneWidth;
                    double up = ((row + 0.5) / tuneRows - 0.5) * tuneHeight;
                    com.hypixel.hytale.protocol.Position pos = new com.hypixel.hytale.protocol.Position(
                        cx + across * Math.cos(door.yaw), cy + up, cz - across * Math.sin(door.yaw));

                    com.hypixel.hytale.protocol.packets.world.SpawnParticleSystem packet =
                        new com.hypixel.hytale.protocol.packets.world.SpawnParticleSystem(
                            PARTICLE_SYSTEM, pos, dir, tuneScale, null, 0.0f);

                    // Every player in the universe receives each packet, whatever world the door
                    // is in. That is cols × rows packets per open door every 1.5 s, 8 with the
                    // defaults.
                    for (PlayerRef p : all) {
                        try { p.getPacketHandler().writeNoCache(packet); } catch (Exception ignored) {}
                    }
                }
            }
        } catch (Exception e) {
            dbg("Particle spawn error: " + e);
        }
    }

    private void respawnAllDoorParticles() {
        for (var d : doors.values()) {
            d.lastParticleMs = 0;
        }
    }

    // ── Tune commands ────────────────────────────────────────

    public class GpdCommand extends CommandBase {
        public GpdCommand() { super("gpd", "Portal Doors tuning"); addSubCommand(new GpdPitch()); addSubCommand(new GpdYaw()); addSubCommand(new GpdRoll()); addSubCommand(new GpdScale()); addSubCommand(new GpdWidth()); addSubCommand(new GpdHeight()); addSubCommand(new GpdCols()); addSubCommand(new GpdRows()); addSubCommand(new GpdCenterY()); addSubCommand(new GpdOrient()); addSubCommand(new GpdShow()); }
        @Override protected void executeSync(@Nonnull CommandContext ctx) {
            ctx.sendMessage(Message.raw("/gpd pitch|yaw|roll <rad> | scale|width|height|cy <f> | cols|rows <int> | show"));
            ctx.sendMessage(Message.raw("pitch=" + tunePitch + " yaw_offset=" + tuneYawOffset + " roll=" + tuneRoll + " scale=" + tuneScale + " w=" + tuneWidth + " h=" + tuneHeight + " cols=" + tuneCols + " rows=" + tuneRows + " cy=" + tuneCenterY));
        }
    }

    public class GpdPitch extends AbstractPlayerCommand {
        private final RequiredArg<String> valArg = withRequiredArg("value", "pitch", ArgTypes.STRING);
        public GpdPitch() { super("pitch", "Set particle pitch"); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> s, @Nonnull Ref<EntityStore> r, @Nonnull PlayerRef p, @Nonnull World w) {
            if (!isOp(p)) { ctx.sendMessage(Message.raw("Only operators can use this command.")); return; }
            try { tunePitch = Float.parseFloat(valArg.get(ctx)); } catch (Exception e) { ctx.sendMessage(Message.raw("Invalid number")); return; }
            respawnAllDoorParticles(); ctx.sendMessage(Message.raw("Pitch = " + tunePitch));
        }
    }
    public class GpdYaw extends AbstractPlayerCommand {
        private final RequiredArg<String> valArg = withRequiredArg("value", "yaw offset", ArgTypes.STRING);
        public GpdYaw() { super("yaw", "Set particle yaw offset"); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> s, @Nonnull Ref<EntityStore> r, @Nonnull PlayerRef p, @Nonnull World w) {
            if (!isOp(p)) { ctx.sendMessage(Message.raw("Only operators can use this command.")); return; }
            try { tuneYawOffset = Float.parseFloat(valArg.get(ctx)); } catch (Exception e) { ctx.sendMessage(Message.raw("Invalid number")); return; }
            respawnAllDoorParticles(); ctx.sendMessage(Message.raw("Yaw offset = " + tuneYawOffset));
        }
    }
    public class GpdRoll extends AbstractPlayerCommand {
        private final RequiredArg<String> valArg = withRequiredArg("value", "roll", ArgTypes.STRING);
        public GpdRoll() { super("roll", "Set particle roll"); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> s, @Nonnull Ref<EntityStore> r, @Nonnull PlayerRef p, @Nonnull World w) {
            if (!isOp(p)) { ctx.sendMessage(Message.raw("Only operators can use this command.")); return; }
            try { tuneRoll = Float.parseFloat(valArg.get(ctx)); } catch (Exception e) { ctx.sendMessage(Message.raw("Invalid number")); return; }
            respawnAllDoorParticles(); ctx.sendMessage(Message.raw("Roll = " + tuneRoll));
        }
    }
    public class GpdScale extends AbstractPlayerCommand {
        private final RequiredArg<String> valArg = withRequiredArg("value", "scale", ArgTypes.STRING);
        public GpdScale() { super("scale", "Set particle scale"); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> s, @Nonnull Ref<EntityStore> r, @Nonnull PlayerRef p, @Nonnull World w) {
            if (!isOp(p)) { ctx.sendMessage(Message.raw("Only operators can use this command.")); return; }
            try { tuneScale = Float.parseFloat(valArg.get(ctx)); } catch (Exception e) { ctx.sendMessage(Message.raw("Invalid number")); return; }
            respawnAllDoorParticles(); ctx.sendMessage(Message.raw("Scale = " + tuneScale));
        }
    }
    public class GpdWidth extends AbstractPlayerCommand {
        private final RequiredArg<String> valArg = withRequiredArg("value", "width", ArgTypes.STRING);
        public GpdWidth() { super("width", "Grid width in blocks"); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> s, @Nonnull Ref<EntityStore> r, @Nonnull PlayerRef p, @Nonnull World w) {
            if (!isOp(p)) { ctx.sendMessage(Message.raw("Only operators can use this command.")); return; }
            try { tuneWidth = Float.parseFloat(valArg.get(ctx)); } catch (Exception e) { ctx.sendMessage(Message.raw("Invalid number")); return; }
            respawnAllDoorParticles(); ctx.sendMessage(Message.raw("Width = " + tuneWidth));
        }
    }
    public class GpdHeight extends AbstractPlayerCommand {
        private final RequiredArg<String> valArg = withRequiredArg("value", "height", ArgTypes.STRING);
        public GpdHeight() { super("height", "Grid height in blocks"); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> s, @Nonnull Ref<EntityStore> r, @Nonnull PlayerRef p, @Nonnull World w) {
            if (!isOp(p)) { ctx.sendMessage(Message.raw("Only operators can use this command.")); return; }
            try { tuneHeight = Float.parseFloat(valArg.get(ctx)); } catch (Exception e) { ctx.sendMessage(Message.raw("Invalid number")); return; }
            respawnAllDoorParticles(); ctx.sendMessage(Message.raw("Height = " + tuneHeight));
        }
    }
    public class GpdCols extends AbstractPlayerCommand {
        private final RequiredArg<String> valArg = withRequiredArg("value", "cols", ArgTypes.STRING);
        public GpdCols() { super("cols", "Grid columns (1-8)"); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> s, @Nonnull Ref<EntityStore> r, @Nonnull PlayerRef p, @Nonnull World w) {
            if (!isOp(p)) { ctx.sendMessage(Message.raw("Only operators can use this command.")); return; }
            // Clamped to 1-8 so the grid always has at least one column.
            try { tuneCols = Math.max(1, Math.min(8, Integer.parseInt(valArg.get(ctx)))); } catch (Exception e) { ctx.sendMessage(Message.raw("Invalid int")); return; }
            respawnAllDoorParticles(); ctx.sendMessage(Message.raw("Cols = " + tuneCols));
        }
    }
    public class GpdRows extends AbstractPlayerCommand {
        private final RequiredArg<String> valArg = withRequiredArg("value", "rows", ArgTypes.STRING);
        public GpdRows() { super("rows", "Grid rows (1-12)"); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> s, @Nonnull Ref<EntityStore> r, @Nonnull PlayerRef p, @Nonnull World w) {
            if (!isOp(p)) { ctx.sendMessage(Message.raw("Only operators can use this command.")); return; }
            try { tuneRows = Math.max(1, Math.min(12, Integer.parseInt(valArg.get(ctx)))); } catch (Exception e) { ctx.sendMessage(Message.raw("Invalid int")); return; }
            respawnAllDoorParticles(); ctx.sendMessage(Message.raw("Rows = " + tuneRows));
        }
    }
    public class GpdCenterY extends AbstractPlayerCommand {
        private final RequiredArg<String> valArg = withRequiredArg("value", "cy", ArgTypes.STRING);
        public GpdCenterY() { super("cy", "Vertical center offset (blocks)"); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> s, @Nonnull Ref<EntityStore> r, @Nonnull PlayerRef p, @Nonnull World w) {
            if (!isOp(p)) { ctx.sendMessage(Message.raw("Only operators can use this command.")); return; }
            try { tuneCenterY = Float.parseFloat(valArg.get(ctx)); } catch (Exception e) { ctx.sendMessage(Message.raw("Invalid number")); return; }
            respawnAllDoorParticles(); ctx.sendMessage(Message.raw("CenterY = " + tuneCenterY));
        }
    }
    public class GpdOrient extends AbstractPlayerCommand {
        private final RequiredArg<String> valArg = withRequiredArg("value", "0..3", ArgTypes.STRING);
        public GpdOrient() { super("orient", "Which axis takes door.yaw: 0=yaw 1=pitch 2=roll 3=off"); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> s, @Nonnull Ref<EntityStore> r, @Nonnull PlayerRef p, @Nonnull World w) {
            if (!isOp(p)) { ctx.sendMessage(Message.raw("Only operators can use this command.")); return; }
            // The clamp keeps orientAxis a valid index into axisLabels below.
            try { orientAxis = Math.max(0, Math.min(3, Integer.parseInt(valArg.get(ctx)))); } catch (Exception e) { ctx.sendMessage(Message.raw("Invalid int")); return; }
            respawnAllDoorParticles();
            String[] axisLabels = {"yaw","pitch","roll","off"};
            ctx.sendMessage(Message.raw("Orient axis = " + orientAxis + " (" + axisLabels[orientAxis] + ")"));
        }
    }
    public class GpdShow extends AbstractPlayerCommand {
        public GpdShow() { super("show", "Show tune values"); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> s, @Nonnull Ref<EntityStore> r, @Nonnull PlayerRef p, @Nonnull World w) {
            if (!isOp(p)) { ctx.sendMessage(Message.raw("Only operators can use this command.")); return; }
            ctx.sendMessage(Message.raw("pitch=" + tunePitch + " yaw_offset=" + tuneYawOffset + " roll=" + tuneRoll + " scale=" + tuneScale + " w=" + tuneWidth + " h=" + tuneHeight + " cols=" + tuneCols + " rows=" + tuneRows + " cy=" + tuneCenterY));
        }
    }

    // ── Teleport ─────────────────────────────────────────────────

    private void triggerTeleport(Ref<EntityStore> playerRef, Store<EntityStore> store,
                                  PortalDoor destDoor, PlayerRef player) {
        try {
            World destWorld = Universe.get().getWorld(destDoor.worldName);
            if (destWorld == null) return;
            // Rotation3f(pitch, yaw, roll)
            Transform dest = new Transform(destDoor.exitPos(), new Rotation3f(0.0f, destDoor.exitYaw(), 0.0f));
            // The teleport is requested by putting a Teleport component on the player's entity,
            // which may target another world.
            store.putComponent(playerRef, Teleport.getComponentType(), Teleport.createForPlayer(destWorld, dest));
        } catch (Exception ignored) {}
    }

}
