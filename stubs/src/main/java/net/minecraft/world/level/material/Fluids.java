// Stand-in for Minecraft's Fluids: only the members that the mod calls.
package net.minecraft.world.level.material;

public class Fluids {
    public static final Fluid EMPTY = new Fluid();
    public static final FlowingFluid FLOWING_WATER = new FlowingFluid();
    public static final FlowingFluid WATER = new FlowingFluid(FLOWING_WATER);
    public static final FlowingFluid FLOWING_LAVA = new FlowingFluid();
    public static final FlowingFluid LAVA = new FlowingFluid(FLOWING_LAVA);
}
