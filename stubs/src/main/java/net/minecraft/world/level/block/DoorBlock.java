// Stand-in for Minecraft's DoorBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class DoorBlock extends net.minecraft.world.level.block.Block {
    public DoorBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
