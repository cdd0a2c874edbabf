// Stand-in for Minecraft's StructurePlaceSettings: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** How a template is placed: turned, mirrored, clipped to a box, and what is left out. */
public class StructurePlaceSettings {
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;
    private BoundingBox boundingBox;
    private boolean ignoreEntities;
    private boolean knownShape;
    private boolean finalizeEntities;
    private LiquidSettings liquidSettings = LiquidSettings.APPLY_WATERLOGGING;
    private final List<StructureProcessor> processors = new ArrayList<>();

    public StructurePlaceSettings setMirror(Mirror m) { this.mirror = m; return this; }
    public StructurePlaceSettings setRotation(Rotation r) { this.rotation = r; return this; }
    public StructurePlaceSettings setBoundingBox(BoundingBox b) { this.boundingBox = b; return this; }
    public StructurePlaceSettings setIgnoreEntities(boolean b) { this.ignoreEntities = b; return this; }
    public StructurePlaceSettings setKnownShape(boolean b) { this.knownShape = b; return this; }
    public StructurePlaceSettings setFinalizeEntities(boolean b) { this.finalizeEntities = b; return this; }
    public StructurePlaceSettings setLiquidSettings(LiquidSettings l) { this.liquidSettings = l; return this; }
    public StructurePlaceSettings addProcessor(StructureProcessor p) { processors.add(p); return this; }
    public StructurePlaceSettings clearProcessors() { processors.clear(); return this; }

    public Mirror getMirror() { return mirror; }
    public Rotation getRotation() { return rotation; }
    public BoundingBox getBoundingBox() { return boundingBox; }
    public boolean isIgnoreEntities() { return ignoreEntities; }
    public boolean getKnownShape() { return knownShape; }
    public boolean shouldFinalizeEntities() { return finalizeEntities; }
    public LiquidSettings getLiquidSettings() { return liquidSettings; }
    public List<StructureProcessor> getProcessors() { return processors; }

    public StructureTemplate.Palette getRandomPalette(java.util.List<StructureTemplate.Palette> palettes, net.minecraft.core.BlockPos pos) {
        if (palettes.isEmpty()) throw new IllegalStateException("No palettes");
        // Picks by the position's hash with no random source; the game draws the index from the
        // settings' random, or from one seeded by the position.
        return palettes.get(Math.floorMod(pos.hashCode(), palettes.size()));
    }
}
