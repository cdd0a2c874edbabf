// Stand-in for Minecraft's LiquidBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class LiquidBlock extends net.minecraft.world.level.block.Block {
    public final net.minecraft.world.level.material.FlowingFluid fluid;

    public LiquidBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        this(null, properties);
    }

    public LiquidBlock(net.minecraft.world.level.material.FlowingFluid fluid, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
        this.fluid = fluid;
    }
}
