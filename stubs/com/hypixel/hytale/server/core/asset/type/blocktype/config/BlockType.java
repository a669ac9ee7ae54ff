// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

/** A kind of block, by its id. */
public class BlockType {
    private final String id;

    public BlockType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
