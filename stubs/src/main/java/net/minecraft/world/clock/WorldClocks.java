// Stand-in for Minecraft's WorldClocks: only the members that the mod calls.
package net.minecraft.world.clock;

public class WorldClocks {
    public static final net.minecraft.resources.ResourceKey<WorldClock> OVERWORLD =
            net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.WORLD_CLOCK,
                    net.minecraft.resources.Identifier.withDefaultNamespace("overworld"));
}
