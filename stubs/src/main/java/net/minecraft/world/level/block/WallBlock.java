// Stand-in for Minecraft's WallBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class WallBlock extends net.minecraft.world.level.block.Block {
    public WallBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty UP = net.minecraft.world.level.block.state.properties.BooleanProperty.create("up");
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.WallSide> NORTH = net.minecraft.world.level.block.state.properties.EnumProperty.create("north", net.minecraft.world.level.block.state.properties.WallSide.class);
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.WallSide> EAST = net.minecraft.world.level.block.state.properties.EnumProperty.create("east", net.minecraft.world.level.block.state.properties.WallSide.class);
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.WallSide> SOUTH = net.minecraft.world.level.block.state.properties.EnumProperty.create("south", net.minecraft.world.level.block.state.properties.WallSide.class);
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.WallSide> WEST = net.minecraft.world.level.block.state.properties.EnumProperty.create("west", net.minecraft.world.level.block.state.properties.WallSide.class);
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(UP, NORTH, EAST, SOUTH, WEST);
    }
}
