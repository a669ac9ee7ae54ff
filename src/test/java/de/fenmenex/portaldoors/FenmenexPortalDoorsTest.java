package de.fenmenex.portaldoors;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.Universe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import org.joml.Vector3d;
import org.joml.Vector3i;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The plugin as the stand-in server loads it, driven by the same actions as the start (see README). */
class FenmenexPortalDoorsTest {

    /**
     * The plugin's data folder, relative to the working directory; clearData deletes its parent
     * folder as well.
     */
    private static final Path DIR = Paths.get("plugins", "FenmenexPortalDoors");
    /**
     * The leading space makes this the item word of a "use" line, the item the player holds.
     */
    private static final String ESSENCE = " Ingredient_Life_Essence";
    /**
     * Captures x, y and z of each particle packet sent to Alice; "." stops at a line end, so one
     * match never spans two packets.
     */
    private static final Pattern PACKET = Pattern.compile(
        "\\[Alice] SpawnParticleSystem\\[.*?position=Position\\[x=([^,]+), y=([^,]+), z=([^\\]]+)]");
    /**
     * Kept so stop can restore the real stdout after capturing.
     */
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private HytaleServer server;

    @BeforeEach
    void start() throws Exception {
        // Clears before each test too, so files left by an aborted run cannot leak into this one.
        clearData();
        // Redirected before the server is built, so its load messages are captured; autoflush
        // makes each line readable at once.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        server = new HytaleServer();
    }

    @AfterEach
    void stop() throws Exception {
        // Shuts down while stdout is still captured, and clears only afterwards, since shutdown
        // writes doors.json again.
        server.shutdown();
        System.setOut(console);
        clearData();
    }

    private static void clearData() throws IOException {
        if (!Files.exists(DIR)) return;
        // Reverse order deletes every file before the directory holding it, because a directory
        // must be empty to delete.
        try (var files = Files.walk(DIR.getParent())) {
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    private void run(String... lines) throws Exception {
        for (String line : lines) server.perform(line);
    }

    private String output() {
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Polls the output, for 5 s at most, until it holds the text. */
    private void await(String text) throws InterruptedException {
        // Checks every 20 ms; the assertion below checks once more, so a timeout fails with the
        // whole output.
        for (long end = System.currentTimeMillis() + 5000; !output().contains(text) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue(output().contains(text), () -> "no '" + text + "' in:\n" + output());
    }

    /** The positions of the particle packets that Alice gets in the next tick. */
    private List<Vector3d> nextTickPackets() throws Exception {
        // The reset runs as a task on the world's thread, so it lands between two ticks and the
        // packets seen next all come from one whole tick.
        CompletableFuture.runAsync(out::reset, Universe.get().getWorld("default")::execute).join(); // between two ticks
        await("[Alice] SpawnParticleSystem");
        run("Alice move 0 0 0"); // queued behind the tick on the world's thread: the tick is done
        List<Vector3d> positions = new ArrayList<>();
        for (var m = PACKET.matcher(output()); m.find(); ) {
            positions.add(new Vector3d(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))));
        }
        return positions;
    }

    private JsonObject doors() throws IOException {
        return JsonParser.parseString(Files.readString(DIR.resolve("doors.json"))).getAsJsonObject();
    }

    private String blockAt(int x, int y, int z) {
        return WorldBlocks.getBlockType(Universe.get().getWorld("default"), new Vector3i(x, y, z)).getId();
    }

    /** Alice places door A (10 64 5, facing yaw 0) and B (20 64 5, facing pi) and pairs them, which opens both. */
    private void pairedOpenDoors() throws Exception {
        // 3.1416 is about pi. Each essence use also opens its door, so after the second use both
        // doors are open and paired.
        run("Alice place 10 64 5 0", "Alice place 20 64 5 3.1416",
            "Alice use 10 64 5" + ESSENCE, "Alice use 20 64 5" + ESSENCE);
    }

    // ── Jobs ─────────────────────────────────────────────────────

    @Test
    void loadCreatesTheConfigAndStopSavesAndEndsTheScan() throws Exception {
        var config = JsonParser.parseString(Files.readString(DIR.resolve("config.json"))).getAsJsonObject();
        assertTrue(config.get("craftingEnabled").getAsBoolean());
        assertTrue(config.has("_comment"));

        pairedOpenDoors();
        // Deleting the file shows that shutdown writes both doors again.
        Files.delete(DIR.resolve("doors.json"));
        server.shutdown();
        assertEquals(2, doors().size());
        // 300 ms gives a running scan time to act; no teleport means the scan ended with the stop.
        run("Bob move 10.5 64 5.5", "wait 300");
        assertFalse(output().contains("teleported"));
    }

    @Test
    void placingAPortalDoorRegistersItFacingTheSnappedYaw() throws Exception {
        // Yaws snap to the nearest quarter turn: 1.2 gives pi/2, -0.3 gives 0, and -2 gives -pi/2,
        // stored as 3pi/2. The Stone item places no portal door, so three messages are expected.
        run("Alice place 10 64 5 1.2", "Alice place 11 64 5 -0.3", "Alice place 12 64 5 -2", "Alice place 13 64 5 0 Stone");
        assertEquals(3, output().split("\\[Alice] Portal door placed\\. To pair: ", -1).length - 1);
        var doors = doors();
        var door = doors.getAsJsonObject("default:10:64:5");
        // Alice is the only player who has joined.
        assertEquals(Universe.get().getPlayers().iterator().next().getUuid().toString(), door.get("ownerUuid").getAsString());
        assertEquals("Alice", door.get("ownerName").getAsString());
        assertEquals(Math.PI / 2, door.get("yaw").getAsDouble(), 1e-5);
        assertEquals(0, doors.getAsJsonObject("default:11:64:5").get("yaw").getAsDouble(), 1e-5);
        assertEquals(3 * Math.PI / 2, doors.getAsJsonObject("default:12:64:5").get("yaw").getAsDouble(), 1e-5);
        assertFalse(doors.has("default:13:64:5"));
    }

    @Test
    void pairingLinksTwoDoorsBothWays() throws Exception {
        // A use without essence must not start pairing.
        run("Alice place 10 64 5 0", "Alice place 20 64 5 3.1416", "Alice use 10 64 5");
        assertFalse(output().contains("Pairing"));
        run("Alice use 10 64 5" + ESSENCE, "Alice use 20 64 5" + ESSENCE);
        assertTrue(output().contains("[Alice] Pairing started. Click the second portal door"));
        assertTrue(output().contains("[Alice] Portal doors paired! Walk through either door"));
        assertEquals("default:20:64:5", doors().getAsJsonObject("default:10:64:5").get("pairKey").getAsString());
        assertEquals("default:10:64:5", doors().getAsJsonObject("default:20:64:5").get("pairKey").getAsString());
    }

    @Test
    void walkingThroughAnOpenPairedDoorTeleportsToThePartnersExit() throws Exception {
        pairedOpenDoors();
        run("Bob move 10.5 64 5.5");
        // The exit is 1.4 in front of B's block centre and 0.1 up: 20.5, 64.1, 5.5 + 1.4 = 6.9,
        // with B's yaw.
        await("[Bob] teleported to 20.50 64.10 6.90 yaw 3.14");
    }

    @Test
    void breakingADoorUnlinksItsPartnerAndClearsTheDoorPartAbove() throws Exception {
        pairedOpenDoors();
        // Puts a door top above A, which the break must clear.
        run("set 10 65 5 Portal_Door_Top", "Alice break 10 64 5");
        assertTrue(output().contains("[Alice] Portal door removed."));
        assertFalse(doors().has("default:10:64:5"));
        assertFalse(doors().getAsJsonObject("default:20:64:5").has("pairKey"));
        // The clearing is deferred, so this polls for it.
        for (long end = System.currentTimeMillis() + 5000; !blockAt(10, 65, 5).equals("Empty") && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals("Empty", blockAt(10, 65, 5));
    }

    @Test
    void theTickDropsChangedDoorsRereadsYawAndSendsAGridOfParticlesAtOpenDoors() throws Exception {
        pairedOpenDoors();
        run("Alice use 20 64 5", // closes B
            "set 10 64 5 Portal_Door_OpenDoor", // turns A to rotation 0: yaw pi
            "Alice place 40 64 5 0", "set 40 64 5 Stone");
        var grid = nextTickPackets();
        // Only A is open and valid, so there are 8 distinct points, from 8 columns and 1 row,
        // inside A's face: x in 10.05..10.95, y in 64.05..65.95, z at the centre 5.5.
        assertEquals(8, grid.size());
        assertEquals(8, new HashSet<>(grid).size());
        for (var p : grid) {
            assertTrue(p.x > 10.05 && p.x < 10.95 && p.y > 64.05 && p.y < 65.95 && Math.abs(p.z - 5.5) < 1e-6, p::toString);
        }
        assertTrue(output().contains("rotation=Direction[yaw=3.1415927"));
        assertFalse(doors().has("default:40:64:5"));

        // Three columns across the 0.9-wide face are spaced 0.3 apart: 10.2, 10.5, 10.8 at y 65. C
        // is opened but never paired, so 6 packets means open doors emit whether or not they are
        // paired.
        run("op Alice", "Alice /gpd cols 3", "Alice /gpd rows 1", "Alice place 30 64 5 1.5708", "Alice use 30 64 5");
        var rows = nextTickPackets();
        assertEquals(6, rows.size());
        // across door A along x; across door C, a quarter turn further, along z
        for (var cell : new double[][] {{10.2, 5.5}, {10.5, 5.5}, {10.8, 5.5}, {30.5, 5.2}, {30.5, 5.5}, {30.5, 5.8}}) {
            assertTrue(rows.stream().anyMatch(p -> p.distance(cell[0], 65, cell[1]) < 1e-6), rows::toString);
        }
    }

    @Test
    void gpdTunesTheParticlesForOperatorsOnly() throws Exception {
        // cols 20 and rows 0 change nothing, because show still reports cols=8 rows=1. "big" and
        // "x" give the two parse errors.
        run("op Admin", "Admin /gpd", "Admin /gpd pitch 0.5", "Bob /gpd pitch 2", "Admin /gpd scale big", "Admin /gpd rows x",
            "Admin /gpd cols 20", "Admin /gpd rows 0", "Admin /gpd orient 9", "Admin /gpd show");
        assertTrue(output().contains("[Admin] /gpd pitch|yaw|roll <rad> | scale|width|height|cy <f> | cols|rows <int> | show"));
        assertTrue(output().contains("[Admin] Pitch = 0.5"));
        assertTrue(output().contains("[Bob] Only operators can use this command."));
        assertTrue(output().contains("[Admin] Invalid number"));
        assertTrue(output().contains("[Admin] Invalid int"));
        assertTrue(output().contains("[Admin] Orient axis = 3 (off)"));
        assertTrue(output().endsWith("[Admin] pitch=0.5 yaw_offset=0.0 roll=1.5707964 scale=0.2 w=0.9 h=1.9 cols=8 rows=1 cy=1.0\n"));
    }

    @Test
    void doorsPairsAndConfigSurviveARestart() throws Exception {
        run("Alice place 10 64 5 3.1416", "Alice place 100 64 5 3.1416",
            "Alice use 10 64 5" + ESSENCE, "Alice use 100 64 5" + ESSENCE);
        server.shutdown();
        // Written while stopped, so the next load must read it.
        Files.writeString(DIR.resolve("config.json"), "{\"craftingEnabled\": false}");
        server = new HytaleServer();
        // The flag is private, so it is read by reflection.
        var crafting = FenmenexPortalDoors.class.getDeclaredField("craftingEnabled");
        crafting.setAccessible(true);
        assertFalse(crafting.getBoolean(FenmenexPortalDoors.get()));

        // The new world has only door A's chunk loaded: the tick keeps door B, which it can't read.
        run("set 10 64 5 Portal_Door_OpenDoor", "Alice move 0 0 0");
        nextTickPackets();
        // Setting B's block loads its chunk, so the exit is 100.5, 64.1, 6.9.
        run("set 100 64 5 Portal_Door_OpenDoor", "Alice move 10.5 64 5.5");
        await("[Alice] teleported to 100.50 64.10 6.90 yaw 3.14");

        // A doors.json that can't be read is kept aside, not overwritten by the next save.
        server.shutdown();
        // Truncated JSON that cannot be parsed.
        Files.writeString(DIR.resolve("doors.json"), "{\"default:10:64:5\": {");
        server = new HytaleServer();
        // Placing a door triggers a save, which must move the broken file aside, not overwrite it.
        run("Alice place 30 64 5 0");
        try (var kept = Files.newDirectoryStream(DIR, "doors.json.*")) {
            assertEquals("{\"default:10:64:5\": {", Files.readString(kept.iterator().next()));
        }
    }

    // ── Rules ────────────────────────────────────────────────────

    @Test
    void pairingRefusesOthersAndCancelsOnTheSameOrAVanishedDoor() throws Exception {
        pairedOpenDoors();
        // Re-pairing A with C moves A's link, so B loses its pairKey.
        run("Alice place 30 64 5 0", "Alice use 10 64 5" + ESSENCE, "Alice use 30 64 5" + ESSENCE);
        assertEquals("default:30:64:5", doors().getAsJsonObject("default:10:64:5").get("pairKey").getAsString());
        assertFalse(doors().getAsJsonObject("default:20:64:5").has("pairKey"));

        run("Alice use 20 64 5" + ESSENCE, "Alice use 20 64 5" + ESSENCE);
        assertTrue(output().contains("[Alice] That's the same door - pairing cancelled."));
        // Breaking the first door mid-pairing cancels at the second click.
        run("Alice use 20 64 5" + ESSENCE, "Alice break 20 64 5", "Alice use 30 64 5" + ESSENCE);
        assertTrue(output().contains("[Alice] First door no longer exists - pairing cancelled."));

        // Bob does not own C and is refused; Carol is an operator and may pair it.
        run("Bob use 30 64 5" + ESSENCE, "op Carol", "Carol use 30 64 5" + ESSENCE);
        assertTrue(output().contains("[Bob] Not your portal door! Only the owner can pair it."));
        assertTrue(output().contains("[Carol] Pairing started."));
    }

    @Test
    void breakingIsRefusedToOthersAndLeavesOtherBlocksAbove() throws Exception {
        pairedOpenDoors();
        // A refused break keeps both the block and its record.
        run("set 20 65 5 Stone", "Bob break 20 64 5");
        assertTrue(output().contains("[Bob] Not your portal door! (Owner: Alice)"));
        assertEquals("Portal_Door_OpenDoor", blockAt(20, 64, 5));
        assertTrue(doors().has("default:20:64:5"));

        // Carol, an operator, may break Alice's door. The Stone above B must survive the clean-up,
        // which clears only door parts.
        run("op Carol", "Carol break 20 64 5", "set 10 65 5 Empty", "Alice break 10 64 5");
        assertTrue(output().contains("[Carol] Portal door removed."));
        assertTrue(doors().entrySet().isEmpty());
        Thread.sleep(300); // both deferred clean-ups have run
        assertEquals("Stone", blockAt(20, 65, 5));
    }

    @Test
    void walkThroughNeedsTheZoneAnOpenPairedDoorAndNoCooldown() throws Exception {
        // The door at 30 is opened but not paired, and both essence uses open A and B.
        run("Alice place -3 64 -7 0", "Alice place 20 64 5 3.1416", "Alice place 30 64 5 0", "Alice use 30 64 5",
            "Alice use -3 64 -7" + ESSENCE, "Alice use 20 64 5" + ESSENCE);
        run("Bob move -1.8 65.5 -7.2"); // 0.7 off in x and z, one block up, at negative coordinates
        await("[Bob] teleported to 20.50 64.10 6.90 yaw 3.14");

        // Bob has just teleported and is on cooldown. Carl is 0.8 off in x, Dan is 2 up, Fay
        // stands at the closed A, and Hal at the unpaired door.
        run("Alice use -3 64 -7", // closes A
            "Bob move 20.5 64 5.5", "Carl move 21.3 64 5.5", "Dan move 20.5 66 5.5", "Fay move -2.5 64 -6.5", "Hal move 30.5 64 5.5",
            "Eve move 20 64 5.1"); // Eve is scanned with the others
        await("[Eve] teleported to -2.50 64.10 -7.90 yaw 0.00");
        for (var name : List.of("Bob", "Carl", "Dan", "Fay", "Hal")) {
            // Only Bob's earlier teleport counts; no one else has moved through.
            assertEquals(name.equals("Bob") ? 1 : 0, output().split("\\[" + name + "] teleported", -1).length - 1, name);
        }
        await("[Bob] teleported to -2.50 64.10 -7.90"); // once the 3 s cooldown is over
    }
}
