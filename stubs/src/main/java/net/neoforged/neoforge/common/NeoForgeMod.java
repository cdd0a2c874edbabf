// Stand-in for NeoForge's NeoForgeMod: only the members that the mod calls.
package net.neoforged.neoforge.common;

/**
 * Lava here sets only a name, no swimming and light level 15, unlike NeoForge, which also sets
 * density, viscosity, temperature and sounds.
 */
public class NeoForgeMod {
    /** The kind of fluid that lava is. */
    public static final net.minecraft.core.Holder<net.neoforged.neoforge.fluids.FluidType> LAVA_TYPE = net.minecraft.core.Holder.direct(
            new net.neoforged.neoforge.fluids.FluidType(net.neoforged.neoforge.fluids.FluidType.Properties.create()
                    .descriptionId("block.minecraft.lava").canSwim(false).lightLevel(15)));
}
