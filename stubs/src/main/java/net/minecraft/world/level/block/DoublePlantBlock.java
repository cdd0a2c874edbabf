// Stand-in for Minecraft's DoublePlantBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class DoublePlantBlock extends net.minecraft.world.level.block.Block {
    public DoublePlantBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
