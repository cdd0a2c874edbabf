// Stand-in for Minecraft's LayeredCauldronBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class LayeredCauldronBlock extends net.minecraft.world.level.block.Block {
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty LEVEL = net.minecraft.world.level.block.state.properties.IntegerProperty.create("level", 1, 3);
    public LayeredCauldronBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
