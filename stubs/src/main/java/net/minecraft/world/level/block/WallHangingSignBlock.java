// Stand-in for Minecraft's WallHangingSignBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class WallHangingSignBlock extends net.minecraft.world.level.block.Block {
    public WallHangingSignBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    public WallHangingSignBlock(net.minecraft.world.level.block.state.properties.WoodType type, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        // The wood type is dropped, where the game's block keeps it.
        this(properties);
    }
}
