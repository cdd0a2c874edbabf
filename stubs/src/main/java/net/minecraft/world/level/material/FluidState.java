// Stand-in for Minecraft's FluidState: only the members that the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean source;

    public FluidState(Fluid type, int amount, boolean source) {
        this(type, amount, source, false);
    }

    /** A flowing fluid may be falling (flowing down from above). */
    public FluidState(Fluid type, int amount, boolean source, boolean falling) {
        this.type = type;
        this.amount = amount;
        this.source = source;
        this.falling = falling;
    }

    private final boolean falling;

    /** A flowing fluid has the FALLING property; a source and no fluid have none. */
    public boolean hasProperty(net.minecraft.world.level.block.state.properties.Property<?> property) {
        // A source has no FALLING here, while in the game every FlowingFluid state, source or
        // flowing, has it.
        return property == FlowingFluid.FALLING && !source && !isEmpty();
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(net.minecraft.world.level.block.state.properties.Property<T> property) {
        if (!hasProperty(property)) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + type);
        return (T) Boolean.valueOf(falling);
    }

    public Fluid getType() { return type; }
    public int getAmount() { return amount; }
    public boolean isSource() { return source && !isEmpty(); }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean is(Fluid f) { return type == f || (type instanceof FlowingFluid a && f instanceof FlowingFluid b && a.isSame(b)); }
    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) { return type.is(tag); }
    public float getOwnHeight() { return isEmpty() ? 0.0F : amount / 9.0F; }
    /**
     * Level and position are ignored; the game gives full height 1 when the same fluid is above.
     */
    public float getHeight(BlockGetter level, BlockPos pos) { return getOwnHeight(); }

    /** The block of this fluid; its level is 0 for a source, 8 - amount when flowing, 8 more when falling. */
    public net.minecraft.world.level.block.state.BlockState createLegacyBlock() {
        net.minecraft.world.level.block.state.BlockState b;
        if (type.isSame(Fluids.WATER)) b = net.minecraft.world.level.block.Blocks.WATER.defaultBlockState();
        else if (type.isSame(Fluids.LAVA)) b = net.minecraft.world.level.block.Blocks.LAVA.defaultBlockState();
        else return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        return isSource() ? b : b.setValue(net.minecraft.world.level.block.LiquidBlock.LEVEL, 8 - Math.min(amount, 8) + (falling ? 8 : 0));
    }
    /**
     * Null unless the fluid is a BaseFlowingFluid, so water and lava have none here, unlike
     * NeoForge.
     */
    public net.neoforged.neoforge.fluids.FluidType getFluidType() { return getType() instanceof net.neoforged.neoforge.fluids.BaseFlowingFluid b ? b.getFluidType() : null; }
    /** Which way the fluid flows here; the stand-in's fluids stand still. */
    public net.minecraft.world.phys.Vec3 getFlow(BlockGetter level, BlockPos pos) { return net.minecraft.world.phys.Vec3.ZERO; }
}
