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

    /** The jigsaw blocks of this element placed at {@code pos} with this rotation, in random order. */
    public java.util.List<net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.JigsawBlockInfo> getShuffledJigsawBlocks(
            net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager manager,
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Rotation rotation, net.minecraft.util.RandomSource random) {
        // Empty here; in the game this method is abstract and each element kind lists its own
        // jigsaws.
        return java.util.List.of();
    }

    /** The box this element takes at {@code pos} with this rotation. */
    public net.minecraft.world.level.levelgen.structure.BoundingBox getBoundingBox(
            net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager manager,
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Rotation rotation) {
        // A one-block box here; the game's method is abstract.
        return new net.minecraft.world.level.levelgen.structure.BoundingBox(pos);
    }

    /** An element that places the one template {@code id}. */
    public static Function<StructureTemplatePool.Projection, SinglePoolElement> single(String id) {
        return p -> new SinglePoolElement(net.minecraft.resources.Identifier.parse(id), p);
    }
}
