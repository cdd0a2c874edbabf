// Stand-in for NeoForge's BaseFlowingFluid: only the members that the mod calls.
package net.neoforged.neoforge.fluids;

/** A mod fluid whose still and flowing forms and fluid type come from its properties. */
public abstract class BaseFlowingFluid extends net.minecraft.world.level.material.FlowingFluid {
    private final Properties properties;

    protected BaseFlowingFluid(Properties properties) {
        this.properties = properties;
    }

    public FluidType getFluidType() { return properties.fluidType.get(); }

    @Override public net.minecraft.world.level.material.Fluid getFlowing() { return properties.flowing.get(); }
    @Override public net.minecraft.world.level.material.Fluid getSource() { return properties.still.get(); }
    /**
     * The falling argument is ignored here, so the state keeps its default FALLING value, while
     * Minecraft's FlowingFluid sets FALLING from the argument.
     */
    @Override public net.minecraft.world.level.material.FluidState getSource(boolean falling) { return getSource().defaultFluidState(); }
    @Override public boolean isSame(net.minecraft.world.level.material.Fluid f) { return f == getSource() || f == getFlowing(); }

    public static class Flowing extends BaseFlowingFluid {
        public Flowing(Properties properties) { super(properties); }
    }

    /**
     * Source and Flowing add nothing here, whereas in NeoForge Source is always a source of amount
     * 8 and Flowing adds and reads the LEVEL property.
     */
    public static class Source extends BaseFlowingFluid {
        public Source(Properties properties) { super(properties); }
    }

    public static class Properties {
        final java.util.function.Supplier<? extends FluidType> fluidType;
        final java.util.function.Supplier<? extends net.minecraft.world.level.material.Fluid> still;
        final java.util.function.Supplier<? extends net.minecraft.world.level.material.Fluid> flowing;
        java.util.function.Supplier<? extends net.minecraft.world.item.Item> bucket;
        java.util.function.Supplier<? extends net.minecraft.world.level.block.LiquidBlock> block;
        int slopeFindDistance = 4;
        int levelDecreasePerBlock = 1;
        int tickRate = 5;

        public Properties(java.util.function.Supplier<? extends FluidType> fluidType,
                java.util.function.Supplier<? extends net.minecraft.world.level.material.Fluid> still,
                java.util.function.Supplier<? extends net.minecraft.world.level.material.Fluid> flowing) {
            this.fluidType = fluidType;
            this.still = still;
            this.flowing = flowing;
        }

        public Properties bucket(java.util.function.Supplier<? extends net.minecraft.world.item.Item> bucket) { this.bucket = bucket; return this; }
        public Properties block(java.util.function.Supplier<? extends net.minecraft.world.level.block.LiquidBlock> block) { this.block = block; return this; }
        public Properties slopeFindDistance(int d) { this.slopeFindDistance = d; return this; }
        public Properties levelDecreasePerBlock(int d) { this.levelDecreasePerBlock = d; return this; }
        public Properties tickRate(int t) { this.tickRate = t; return this; }
    }
}
