// Stand-in for Minecraft's FlowingFluid: only the members that the mod calls.
package net.minecraft.world.level.material;

/** A fluid with a still and a flowing form; the two count as the same fluid. */
public class FlowingFluid extends Fluid {
    private final FlowingFluid flowing;
    private FlowingFluid source;

    /** The flowing form. */
    public FlowingFluid() {
        this.flowing = this;
    }

    /** The still form, beside its flowing form. */
    public FlowingFluid(FlowingFluid flowing) {
        this.flowing = flowing;
        this.source = this;
        flowing.source = this;
    }

    public Fluid getFlowing() { return flowing; }
    public Fluid getSource() { return source; }
    /**
     * Drops falling; the game's source state carries it as FALLING.
     */
    @Override public FluidState getSource(boolean falling) { return source.defaultFluidState(); }
    @Override public FluidState getFlowing(int amount, boolean falling) { return new FluidState(flowing, amount, false, falling); }
    @Override public boolean isSame(Fluid f) { return f == this || f == flowing || f == source; }

    public static final net.minecraft.world.level.block.state.properties.BooleanProperty FALLING = net.minecraft.world.level.block.state.properties.BlockStateProperties.FALLING;
}
