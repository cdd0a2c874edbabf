/*
 * Gives the farm its own name for the block item with a grey lore line. LoreBlock only passes the
 * block and properties on to BaltoBlocks.LoreBlock and adds no behaviour.
 */
package nl.qualero.guhs.feature.boerderij;

import net.minecraft.world.level.block.Block;

import nl.qualero.guhs.feature.balto.BaltoBlocks;

/**
 * Het blokvoorwerp met uitleg dat andere features ook gebruiken.
 */
public final class BoerderijItems {

    private BoerderijItems() {}

    /**
     * BlockItem met een grijze regel uitleg; het is {@link BaltoBlocks.LoreBlock}.
     */
    public static class LoreBlock extends BaltoBlocks.LoreBlock {

        public LoreBlock(Block block, Properties properties) {
            super(block, properties);
        }
    }
}
