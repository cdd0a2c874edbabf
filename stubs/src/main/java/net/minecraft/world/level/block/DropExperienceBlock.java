// Stand-in for Minecraft's DropExperienceBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class DropExperienceBlock extends net.minecraft.world.level.block.Block {
    public DropExperienceBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
