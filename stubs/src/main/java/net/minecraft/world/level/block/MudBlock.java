// Stand-in for Minecraft's MudBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class MudBlock extends net.minecraft.world.level.block.Block {
    public MudBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
