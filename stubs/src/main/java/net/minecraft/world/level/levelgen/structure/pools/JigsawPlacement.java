// Stand-in for Minecraft's JigsawPlacement: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.pools;

public class JigsawPlacement {
    /** Builds a jigsaw structure from the start pool at {@code pos}; like addPieces, the stand-in lays out nothing and reports failure. */
    public static boolean generateJigsaw(net.minecraft.server.level.ServerLevel level, net.minecraft.core.Holder<StructureTemplatePool> startPool,
            net.minecraft.resources.Identifier target, int maxDepth, net.minecraft.core.BlockPos pos, boolean keepJigsaws) {
        // The game's generateJigsaw places the structure in the level and returns true when it
        // manages to.
        return false;
    }

    /**
     * Lays out a jigsaw structure from the start pool. The stand-in has no pool registry to
     * draw from and lays out nothing.
     */
    public static java.util.Optional<net.minecraft.world.level.levelgen.structure.Structure.GenerationStub> addPieces(
            net.minecraft.world.level.levelgen.structure.Structure.GenerationContext context,
            net.minecraft.core.Holder<StructureTemplatePool> startPool,
            java.util.Optional<net.minecraft.resources.Identifier> startJigsawName, int maxDepth,
            net.minecraft.core.BlockPos startPos, boolean useExpansionHack,
            java.util.Optional<net.minecraft.world.level.levelgen.Heightmap.Types> projectStartToHeightmap,
            net.minecraft.world.level.levelgen.structure.structures.JigsawStructure.MaxDistance maxDistanceFromCenter,
            net.minecraft.world.level.levelgen.structure.pools.alias.PoolAliasLookup aliasLookup,
            DimensionPadding dimensionPadding,
            net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings liquidSettings) {
        // The game's addPieces returns the generation stub, with its laid-out pieces, when the
        // start element fits.
        return java.util.Optional.empty();
    }
}
