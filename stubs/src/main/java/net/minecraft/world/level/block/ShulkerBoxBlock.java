// Stand-in for Minecraft's ShulkerBoxBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class ShulkerBoxBlock extends net.minecraft.world.level.block.Block {
    public ShulkerBoxBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
