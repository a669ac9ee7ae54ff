// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import javax.annotation.Nullable;

import org.joml.Vector3i;

/** A player uses the block at targetBlock: Pre before the block reacts, Post after. */
public abstract class UseBlockEvent {

    /** What the player used the block with. */
    public static class InteractionContext {
        @Nullable private final ItemStack heldItem;

        public InteractionContext(@Nullable ItemStack heldItem) {
            this.heldItem = heldItem;
        }

        @Nullable
        public ItemStack getHeldItem() {
            return heldItem;
        }
    }

    public static class Pre extends UseBlockEvent {
        public Pre(InteractionContext context, Vector3i targetBlock, BlockType blockType) {
            super(context, targetBlock, blockType);
        }
    }

    public static class Post extends UseBlockEvent {
        public Post(InteractionContext context, Vector3i targetBlock, BlockType blockType) {
            super(context, targetBlock, blockType);
        }
    }

    private final InteractionContext context;
    private final Vector3i targetBlock;
    private final BlockType blockType;

    protected UseBlockEvent(InteractionContext context, Vector3i targetBlock, BlockType blockType) {
        this.context = context;
        this.targetBlock = targetBlock;
        this.blockType = blockType;
    }

    public InteractionContext getContext() {
        return context;
    }

    public Vector3i getTargetBlock() {
        return targetBlock;
    }

    public BlockType getBlockType() {
        return blockType;
    }
}
