// Stand-in for Minecraft's DispenserBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class DispenserBlock extends net.minecraft.world.level.block.Block {
    public DispenserBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
