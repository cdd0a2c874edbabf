// Stand-in for Minecraft's LecternBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class LecternBlock extends net.minecraft.world.level.block.Block {
    public LecternBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING = net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty HAS_BOOK = net.minecraft.world.level.block.state.properties.BlockStateProperties.HAS_BOOK;
}
