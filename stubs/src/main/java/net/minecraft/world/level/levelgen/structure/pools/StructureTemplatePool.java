// Stand-in for Minecraft's StructureTemplatePool: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.pools;

public class StructureTemplatePool {
    /** A pool by its id: a holder of the key, bound when the registry has it. */
    public static final com.mojang.serialization.Codec<net.minecraft.core.Holder<StructureTemplatePool>> CODEC =
            net.minecraft.resources.Identifier.CODEC.xmap(
                    id -> new net.minecraft.core.Holder.Reference<>(net.minecraft.resources.ResourceKey.create(
                            net.minecraft.core.registries.Registries.TEMPLATE_POOL, id), null),
                    h -> h.unwrapKey().orElseThrow().identifier());

    /** How an element meets the ground: as built, or following the terrain. */
    public enum Projection {
        TERRAIN_MATCHING, RIGID
    }
}
