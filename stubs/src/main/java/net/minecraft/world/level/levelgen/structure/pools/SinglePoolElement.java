// Stand-in for Minecraft's SinglePoolElement: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.resources.Identifier;

/** A pool element that places one template. */
public class SinglePoolElement extends StructurePoolElement {
    protected final Identifier template;

    protected SinglePoolElement(Identifier template, StructureTemplatePool.Projection projection) {
        super(projection);
        this.template = template;
    }

    public Identifier getTemplateLocation() {
        return template;
    }

    @Override
    public String toString() {
        return "Single[" + template + "]";
    }
}
