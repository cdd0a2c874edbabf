// Stand-in for Minecraft's FireBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class FireBlock extends net.minecraft.world.level.block.Block {
    public FireBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
