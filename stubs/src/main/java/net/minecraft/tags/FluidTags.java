// Stand-in for Minecraft's FluidTags: only the members that the mod calls.
package net.minecraft.tags;

public class FluidTags {
    public static final TagKey<net.minecraft.world.level.material.Fluid> LAVA = bind("lava");
    public static final TagKey<net.minecraft.world.level.material.Fluid> WATER = bind("water");

    private FluidTags() {
    }

    private static TagKey<net.minecraft.world.level.material.Fluid> bind(String name) {
        return TagKey.create(net.minecraft.core.registries.Registries.FLUID, net.minecraft.resources.Identifier.withDefaultNamespace(name));
    }

    /** A tag of the mod's own (a NeoForge extension). */
    public static TagKey<net.minecraft.world.level.material.Fluid> create(net.minecraft.resources.Identifier id) {
        return TagKey.create(net.minecraft.core.registries.Registries.FLUID, id);
    }
}
