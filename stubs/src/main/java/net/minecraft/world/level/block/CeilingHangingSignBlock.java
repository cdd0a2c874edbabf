// Stand-in for Minecraft's CeilingHangingSignBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class CeilingHangingSignBlock extends net.minecraft.world.level.block.Block {
    public CeilingHangingSignBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    public CeilingHangingSignBlock(net.minecraft.world.level.block.state.properties.WoodType type, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        this(properties);
    }
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty ROTATION = net.minecraft.world.level.block.state.properties.BlockStateProperties.ROTATION_16;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty ATTACHED = net.minecraft.world.level.block.state.properties.BlockStateProperties.ATTACHED;
}
