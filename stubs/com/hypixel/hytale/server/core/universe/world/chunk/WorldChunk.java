// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3i;

/** The blocks of one chunk: an id and a rotation (quarter turns, 0..3) each; where none is set, Empty. */
public class WorldChunk {
    private record Block(String id, int rotation) {}

    private static final Block EMPTY = new Block("Empty", 0);
    private final Map<Vector3i, Block> blocks = new ConcurrentHashMap<>();

    public BlockType getBlockType(int x, int y, int z) {
        return new BlockType(block(x, y, z).id());
    }

    public int getRotationIndex(int x, int y, int z) {
        return block(x, y, z).rotation();
    }

    /** settings: the server's update flags (drops, neighbour updates); nothing here reacts to them. */
    public void setBlock(int x, int y, int z, String blockId, int rotation, int settings) {
        blocks.put(new Vector3i(x, y, z), new Block(blockId, rotation));
    }

    private Block block(int x, int y, int z) {
        return blocks.getOrDefault(new Vector3i(x, y, z), EMPTY);
    }
}
