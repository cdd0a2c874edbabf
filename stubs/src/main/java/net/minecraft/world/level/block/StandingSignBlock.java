// Stand-in for Minecraft's StandingSignBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class StandingSignBlock extends net.minecraft.world.level.block.Block {
    public StandingSignBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    public StandingSignBlock(net.minecraft.world.level.block.state.properties.WoodType type, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        this(properties);
    }
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty ROTATION = net.minecraft.world.level.block.state.properties.BlockStateProperties.ROTATION_16;
}
