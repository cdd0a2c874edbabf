// Stand-in for Minecraft's StructureTemplatePool: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.pools;

public class StructureTemplatePool {
    /** A pool by its id: a holder of the key, bound when the registry has it. */
    public static final com.mojang.serialization.Codec<net.minecraft.core.Holder<StructureTemplatePool>> CODEC =
            net.minecraft.resources.Identifier.CODEC.xmap(
                    id -> new net.minecraft.core.Holder.Reference<>(net.minecraft.resources.ResourceKey.create(
                            net.minecraft.core.registries.Registries.TEMPLATE_POOL, id), null),
                    h -> h.unwrapKey().orElseThrow().identifier());

    /** The elements of the pool, each as often as its weight. */
    private final java.util.List<StructurePoolElement> templates;

    /**
     * Takes elements already repeated by weight and no fallback pool; the game's constructor takes
     * a fallback and element-weight pairs and repeats each element itself.
     */
    public StructureTemplatePool(java.util.List<StructurePoolElement> templates) {
        this.templates = java.util.List.copyOf(templates);
    }

    public int size() { return templates.size(); }

    /** All elements (each as often as its weight) in an order shuffled by the random. */
    public java.util.List<StructurePoolElement> getShuffledTemplates(net.minecraft.util.RandomSource random) {
        java.util.List<StructurePoolElement> out = new java.util.ArrayList<>(templates);
        for (int i = out.size() - 1; i > 0; i--) java.util.Collections.swap(out, i, random.nextInt(i + 1));
        return out;
    }

    /** How an element meets the ground: as built, or following the terrain. */
    public enum Projection {
        TERRAIN_MATCHING, RIGID
    }
}
