package de.fenmenex.portaldoors;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

import javax.annotation.Nullable;

import org.joml.Vector3i;

/** Block reads and writes through the world's chunks; call on the world's thread. */
public final class WorldBlocks {

    private WorldBlocks() {}

    /** The chunk at a chunk index (ChunkUtil.indexChunkFromBlock), or null while it is not loaded. */
    @Nullable
    public static WorldChunk getChunk(World world, long chunkIndex) {
        return world.getChunkIfLoaded(chunkIndex);
    }

    /** The block type at pos, or null where its chunk is not loaded. */
    @Nullable
    public static BlockType getBlockType(World world, Vector3i pos) {
        WorldChunk chunk = getChunk(world, ChunkUtil.indexChunkFromBlock(pos.x(), pos.z()));
        return chunk != null ? chunk.getBlockType(pos.x(), pos.y(), pos.z()) : null;
    }

    /** The block's rotation in quarter turns (0..3); 0 where its chunk is not loaded. */
    public static int getRotationIndex(World world, int x, int y, int z) {
        WorldChunk chunk = getChunk(world, ChunkUtil.indexChunkFromBlock(x, z));
        return chunk != null ? chunk.getRotationIndex(x, y, z) : 0;
    }

    /** Sets the block, unturned, where its chunk is loaded; settings are the world's update flags. */
    public static void setBlock(World world, int x, int y, int z, String blockId, int settings) {
        WorldChunk chunk = getChunk(world, ChunkUtil.indexChunkFromBlock(x, z));
        if (chunk != null) chunk.setBlock(x, y, z, blockId, 0, settings);
    }
}
