// Stand-in for Minecraft's FlowerPotBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class FlowerPotBlock extends net.minecraft.world.level.block.Block {
    private final Block potted;

    public FlowerPotBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        this(Blocks.AIR, properties);
    }

    public FlowerPotBlock(Block potted, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
        this.potted = potted;
    }

    /** The plant in this pot; air for the empty pot. */
    public Block getPotted() {
        return potted;
    }
    /** The empty pot that this pot came from. */
    public FlowerPotBlock getEmptyPot() {
        return Blocks.FLOWER_POT instanceof FlowerPotBlock pot ? pot : this;
    }
}
