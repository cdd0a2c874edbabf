// Stand-in for Minecraft's TemplateStructurePiece: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A structure piece built from a template at a position. The stand-in places no blocks itself. */
public abstract class TemplateStructurePiece extends StructurePiece {
    protected final String templateName;
    protected StructureTemplate template;
    protected StructurePlaceSettings placeSettings;
    protected BlockPos templatePosition;

    public TemplateStructurePiece(StructurePieceType type, int genDepth, StructureTemplateManager manager, Identifier id,
                                  String templateName, StructurePlaceSettings settings, BlockPos position) {
        // The box here is the single block at the position. The game sizes the box from the
        // template and the place settings, such as its rotation.
        super(type, genDepth, new BoundingBox(position));
        this.templateName = templateName;
        this.templatePosition = position;
        this.template = manager.getOrCreate(id);
        this.placeSettings = settings;
    }

    public TemplateStructurePiece(StructurePieceType type, CompoundTag tag, StructureTemplateManager manager,
                                  Function<Identifier, StructurePlaceSettings> settings) {
        super(type, tag);
        this.templateName = tag.getStringOr("Template", "");
        this.templatePosition = new BlockPos(tag.getIntOr("TX", 0), tag.getIntOr("TY", 0), tag.getIntOr("TZ", 0));
        Identifier id = Identifier.parse(templateName);
        this.template = manager.getOrCreate(id);
        this.placeSettings = settings.apply(id);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("TX", templatePosition.getX());
        tag.putInt("TY", templatePosition.getY());
        tag.putInt("TZ", templatePosition.getZ());
        tag.putString("Template", templateName);
    }

    protected abstract void handleDataMarker(String name, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox box);

    /**
     * Empty in this stub, so no template blocks are placed and handleDataMarker is never called.
     * The game places the template into the box and calls handleDataMarker for each data marker it
     * finds.
     */
    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                            RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {
    }

    public StructurePlaceSettings getPlaceSettings() { return placeSettings; }
    public BlockPos templatePosition() { return templatePosition; }
    public StructureTemplate template() { return template; }
}
