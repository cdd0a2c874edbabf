// Stand-in for Minecraft's TrapDoorBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class TrapDoorBlock extends net.minecraft.world.level.block.Block {
    public TrapDoorBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
