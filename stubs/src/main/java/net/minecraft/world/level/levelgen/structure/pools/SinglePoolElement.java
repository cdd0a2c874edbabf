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

    /** The game's form: the template by id (the stand-in keeps templates only by id), its processors and liquid settings. */
    protected SinglePoolElement(com.mojang.datafixers.util.Either<Identifier, net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate> template,
            net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList> processors,
            StructureTemplatePool.Projection projection,
            java.util.Optional<net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings> overrideLiquidSettings) {
        // Processors and liquid settings are dropped here and a template object throws, while the
        // game keeps either form of template and applies those processors and liquid settings when
        // it places the element.
        this(template.left().orElseThrow(() -> new IllegalArgumentException("the stand-in places templates by id only")), projection);
    }

    @Override
    public java.util.List<net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.JigsawBlockInfo> getShuffledJigsawBlocks(
            net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager manager,
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Rotation rotation, net.minecraft.util.RandomSource random) {
        var settings = new net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings().setRotation(rotation);
        java.util.List<net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.JigsawBlockInfo> uit = new java.util.ArrayList<>();
        for (var info : manager.getOrCreate(template).filterBlocks(pos, settings, net.minecraft.world.level.block.Blocks.JIGSAW))
            uit.add(net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.JigsawBlockInfo.of(info));
        for (int i = uit.size() - 1; i > 0; i--) java.util.Collections.swap(uit, i, random.nextInt(i + 1));
        return uit;
    }

    @Override
    public net.minecraft.world.level.levelgen.structure.BoundingBox getBoundingBox(
            net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager manager,
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Rotation rotation) {
        net.minecraft.core.Vec3i size = manager.getOrCreate(template).getSize();
        var settings = new net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings().setRotation(rotation);
        net.minecraft.core.BlockPos far = net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.calculateRelativePosition(
                settings, new net.minecraft.core.BlockPos(Math.max(0, size.getX() - 1), Math.max(0, size.getY() - 1), Math.max(0, size.getZ() - 1)));
        return net.minecraft.world.level.levelgen.structure.BoundingBox.fromCorners(pos, pos.offset(far));
    }

    public Identifier getTemplateLocation() {
        return template;
    }

    @Override
    public String toString() {
        return "Single[" + template + "]";
    }
}
