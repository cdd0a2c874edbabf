// Stand-in for NeoForge's FluidResource: only the members that the mod calls.
package net.neoforged.neoforge.transfer.fluid;

public class FluidResource {
}
