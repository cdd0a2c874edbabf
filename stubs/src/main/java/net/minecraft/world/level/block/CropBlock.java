// Stand-in for Minecraft's CropBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class CropBlock extends net.minecraft.world.level.block.Block {
    public CropBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
