// Stand-in for Minecraft's FlowerBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class FlowerBlock extends VegetationBlock {
    public static final com.mojang.serialization.MapCodec<FlowerBlock> CODEC = simpleCodec(FlowerBlock::new);
    @Override protected com.mojang.serialization.MapCodec<? extends FlowerBlock> codec() { return CODEC; }
    public FlowerBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The effect a suspicious stew made from this flower would give: not kept by the stand-in. */
    public FlowerBlock(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect, float seconds,
            net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
