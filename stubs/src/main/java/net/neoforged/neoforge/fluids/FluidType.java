// Stand-in for NeoForge's FluidType: only the members that the mod calls.
package net.neoforged.neoforge.fluids;

public class FluidType {
}
