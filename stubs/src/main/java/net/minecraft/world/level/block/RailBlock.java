// Stand-in for Minecraft's RailBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class RailBlock extends net.minecraft.world.level.block.Block {
    public RailBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(SHAPE, net.minecraft.world.level.block.state.properties.RailShape.NORTH_SOUTH));
    }

    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.RailShape> SHAPE =
            net.minecraft.world.level.block.state.properties.EnumProperty.create("shape", net.minecraft.world.level.block.state.properties.RailShape.class);

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        // Only the shape is added here; the game's rail also has a waterlogged property.
        builder.add(SHAPE);
    }
}
