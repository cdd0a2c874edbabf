// Stand-in for Minecraft's WorldClock: only the members that the mod calls.
package net.minecraft.world.clock;

public class WorldClock {
    /** A clock by its id; with registry ops it is the registry's own holder, so that it is the same holder again. */
    public static final com.mojang.serialization.Codec<net.minecraft.core.Holder<WorldClock>> CODEC =
            net.minecraft.resources.RegistryFixedCodec.create(net.minecraft.core.registries.Registries.WORLD_CLOCK);
}
