// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.math.util;

/** A chunk is a column of 32 x 32 blocks; its index packs the chunk's x and z. */
public final class ChunkUtil {

    private ChunkUtil() {}

    public static long indexChunkFromBlock(int blockX, int blockZ) {
        return ((long) (blockX >> 5) << 32) | ((blockZ >> 5) & 0xFFFFFFFFL);
    }
}
