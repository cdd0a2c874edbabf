// Stand-in for Minecraft's CrossCollisionBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A block joined on its four sides (a fence, a pane). */
public class CrossCollisionBlock extends net.minecraft.world.level.block.Block {
    public static final BooleanProperty NORTH = PipeBlock.NORTH;
    public static final BooleanProperty EAST = PipeBlock.EAST;
    public static final BooleanProperty SOUTH = PipeBlock.SOUTH;
    public static final BooleanProperty WEST = PipeBlock.WEST;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public CrossCollisionBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Blocks that nothing joins even where their face is full. */
    protected static boolean isExceptionForConnection(net.minecraft.world.level.block.state.BlockState state) {
        // Only leaves, barriers and shulker boxes; the game's list also takes in melons, pumpkins,
        // carved pumpkins and jack o'lanterns.
        return state.is(net.minecraft.tags.BlockTags.LEAVES) || state.is(Blocks.BARRIER) || state.getBlock() instanceof ShulkerBoxBlock;
    }
    public static final java.util.Map<net.minecraft.core.Direction, BooleanProperty> PROPERTY_BY_DIRECTION = java.util.Map.of(
            net.minecraft.core.Direction.NORTH, NORTH, net.minecraft.core.Direction.EAST, EAST,
            net.minecraft.core.Direction.SOUTH, SOUTH, net.minecraft.core.Direction.WEST, WEST);
    @Override
    protected net.minecraft.world.level.block.state.BlockState rotate(net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.block.Rotation rotation) {
        net.minecraft.world.level.block.state.BlockState uit = state;
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            uit = uit.setValue(PROPERTY_BY_DIRECTION.get(rotation.rotate(d)), state.getValue(PROPERTY_BY_DIRECTION.get(d)));
        }
        return uit;
    }
    @Override
    protected net.minecraft.world.level.block.state.BlockState mirror(net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.block.Mirror mirror) {
        net.minecraft.world.level.block.state.BlockState uit = state;
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            uit = uit.setValue(PROPERTY_BY_DIRECTION.get(mirror.mirror(d)), state.getValue(PROPERTY_BY_DIRECTION.get(d)));
        }
        return uit;
    }
}
