// Stand-in for Minecraft's JigsawJunction: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.pools;

/** Where a piece's jigsaw joins another's: the source block, its ground height, the height difference and the projection. */
public class JigsawJunction {
    private final int sourceX;
    private final int sourceGroundY;
    private final int sourceZ;
    private final int deltaY;
    private final StructureTemplatePool.Projection destProjection;

    public JigsawJunction(int sourceX, int sourceGroundY, int sourceZ, int deltaY, StructureTemplatePool.Projection destProjection) {
        this.sourceX = sourceX;
        this.sourceGroundY = sourceGroundY;
        this.sourceZ = sourceZ;
        this.deltaY = deltaY;
        this.destProjection = destProjection;
    }

    public int getSourceX() { return sourceX; }
    public int getSourceGroundY() { return sourceGroundY; }
    public int getSourceZ() { return sourceZ; }
    public int getDeltaY() { return deltaY; }
    public StructureTemplatePool.Projection getDestProjection() { return destProjection; }
}
