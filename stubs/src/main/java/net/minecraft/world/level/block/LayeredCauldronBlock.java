// Stand-in for Minecraft's LayeredCauldronBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class LayeredCauldronBlock extends net.minecraft.world.level.block.Block {
    public LayeredCauldronBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
