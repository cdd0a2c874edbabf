// Stand-in for Minecraft's RandomSpreadStructurePlacement: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

/** One possible start per grid cell of {@code spacing} chunks, at a place in the cell picked from the seed. */
public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;

    public RandomSpreadStructurePlacement(int spacing, int separation, int salt) {
        super(net.minecraft.core.Vec3i.ZERO, FrequencyReductionMethod.DEFAULT, 1.0F, salt, java.util.Optional.empty());
        this.spacing = spacing;
        this.separation = separation;
    }

    public int spacing() { return spacing; }

    public int separation() { return separation; }

    /** The chunk of the possible start in the cell that holds chunk (x, z). */
    public net.minecraft.world.level.ChunkPos getPotentialStructureChunk(long seed, int x, int z) {
        int cx = Math.floorDiv(x, spacing);
        int cz = Math.floorDiv(z, spacing);
        java.util.Random r = new java.util.Random(seed + cx * 341873128712L + cz * 132897987541L + salt());
        int ruimte = Math.max(1, spacing - separation);
        return new net.minecraft.world.level.ChunkPos(cx * spacing + r.nextInt(ruimte), cz * spacing + r.nextInt(ruimte));
    }

    @Override
    protected boolean isPlacementChunk(net.minecraft.world.level.chunk.ChunkGeneratorStructureState state, int x, int z) {
        return getPotentialStructureChunk(state.getLevelSeed(), x, z).equals(new net.minecraft.world.level.ChunkPos(x, z));
    }

    /** The stand-in registers none of the game's own placement types. */
    @Override
    public StructurePlacementType<?> type() { return null; }
}
