// Stand-in for Minecraft's BeehiveBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class BeehiveBlock extends net.minecraft.world.level.block.Block {
    public BeehiveBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
