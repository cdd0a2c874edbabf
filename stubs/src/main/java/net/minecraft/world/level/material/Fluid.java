// Stand-in for Minecraft's Fluid: only the members that the mod calls.
package net.minecraft.world.level.material;

public class Fluid {
    private final FluidState defaultState;

    protected Fluid() {
        this.defaultState = new FluidState(this, 8, true);
    }

    public FluidState defaultFluidState() { return defaultState; }
    public FluidState getSource(boolean falling) { return defaultState; }
    public FluidState getFlowing(int amount, boolean falling) { return new FluidState(this, amount, false); }
    public int getTickDelay(net.minecraft.world.level.LevelReader level) { return 5; }
    public boolean isSame(Fluid f) { return f == this; }
    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) {
        // Only the water and lava tags match; the game reads the fluid's registry tags.
        return tag == net.minecraft.tags.FluidTags.WATER && isSame(Fluids.WATER) || tag == net.minecraft.tags.FluidTags.LAVA && isSame(Fluids.LAVA);
    }
}
