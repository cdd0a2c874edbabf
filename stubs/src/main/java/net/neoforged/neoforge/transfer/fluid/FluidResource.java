// Stand-in for NeoForge's FluidResource: only the members that the mod calls.
package net.neoforged.neoforge.transfer.fluid;

import java.util.Objects;

import net.minecraft.world.level.material.Fluid;

/** A fluid without an amount. */
public final class FluidResource {
    public static final FluidResource EMPTY = new FluidResource(null);

    private final Fluid fluid;

    private FluidResource(Fluid fluid) {
        this.fluid = fluid;
    }

    public static FluidResource of(Fluid fluid) {
        // Only null gives EMPTY in this stub, so of(Fluids.EMPTY) gives a resource that is not
        // empty; NeoForge's FluidResource treats the empty fluid as empty and also carries data
        // components, which this stub drops.
        return fluid == null ? EMPTY : new FluidResource(fluid);
    }

    public boolean isEmpty() {
        return fluid == null;
    }

    public Fluid getFluid() {
        return fluid;
    }

    public boolean is(Fluid f) {
        return fluid != null && fluid == f;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FluidResource r && Objects.equals(fluid, r.fluid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(fluid);
    }
}
