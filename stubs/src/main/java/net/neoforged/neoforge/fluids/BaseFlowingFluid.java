// Stand-in for NeoForge's BaseFlowingFluid: only the members that the mod calls.
package net.neoforged.neoforge.fluids;

public class BaseFlowingFluid {
    public static class Flowing {
    }
    public static class Source {
    }
}
