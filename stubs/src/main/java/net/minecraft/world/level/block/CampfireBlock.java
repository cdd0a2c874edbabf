// Stand-in for Minecraft's CampfireBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class CampfireBlock extends net.minecraft.world.level.block.Block {
    public CampfireBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
