// Stand-in for Minecraft's BedBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class BedBlock extends net.minecraft.world.level.block.Block {
    public BedBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.BedPart> PART = net.minecraft.world.level.block.state.properties.BlockStateProperties.BED_PART;

    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING = net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;
}
