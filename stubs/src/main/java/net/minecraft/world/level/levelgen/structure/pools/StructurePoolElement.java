// Stand-in for Minecraft's StructurePoolElement: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.function.Function;

/** One element of a jigsaw pool. */
public abstract class StructurePoolElement {
    private final StructureTemplatePool.Projection projection;

    protected StructurePoolElement(StructureTemplatePool.Projection projection) {
        this.projection = projection;
    }

    public StructureTemplatePool.Projection getProjection() {
        return projection;
    }

    /** An element that places the one template {@code id}. */
    public static Function<StructureTemplatePool.Projection, SinglePoolElement> single(String id) {
        return p -> new SinglePoolElement(net.minecraft.resources.Identifier.parse(id), p);
    }
}
