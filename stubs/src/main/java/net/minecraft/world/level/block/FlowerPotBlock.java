// Stand-in for Minecraft's FlowerPotBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class FlowerPotBlock extends net.minecraft.world.level.block.Block {
    public FlowerPotBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
