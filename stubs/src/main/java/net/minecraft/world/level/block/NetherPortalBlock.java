// Stand-in for Minecraft's NetherPortalBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class NetherPortalBlock extends net.minecraft.world.level.block.Block {
    public NetherPortalBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
