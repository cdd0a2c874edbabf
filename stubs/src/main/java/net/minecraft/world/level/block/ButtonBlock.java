// Stand-in for Minecraft's ButtonBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class ButtonBlock extends net.minecraft.world.level.block.HorizontalDirectionalBlock {
    public static final com.mojang.serialization.MapCodec<ButtonBlock> CODEC = simpleCodec(ButtonBlock::new);
    @Override protected com.mojang.serialization.MapCodec<? extends ButtonBlock> codec() { return CODEC; }
    public ButtonBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    public ButtonBlock(net.minecraft.world.level.block.state.properties.BlockSetType type, int ticksToStayPressed, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        this(properties);
    }

    /** The block's state properties, as the game's own block of this kind has them. */
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING, net.minecraft.world.level.block.state.properties.BlockStateProperties.POWERED, net.minecraft.world.level.block.state.properties.BlockStateProperties.ATTACH_FACE);
    }
}
