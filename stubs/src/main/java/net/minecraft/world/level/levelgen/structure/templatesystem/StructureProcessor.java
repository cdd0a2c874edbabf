// Stand-in for Minecraft's StructureProcessor: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** Changes the blocks of a template as it is placed. */
public class StructureProcessor {
    /** The block to place for this template block; by default as it is. */
    public StructureTemplate.StructureBlockInfo processBlock(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos targetPosition,
            net.minecraft.core.BlockPos referencePos, StructureTemplate.StructureBlockInfo originalBlockInfo,
            StructureTemplate.StructureBlockInfo processedBlockInfo, StructurePlaceSettings settings) {
        return processedBlockInfo;
    }

    /** Runs after the per-block processing, over the whole placed template; by default it keeps it. */
    public java.util.List<StructureTemplate.StructureBlockInfo> finalizeProcessing(net.minecraft.world.level.ServerLevelAccessor level,
            net.minecraft.core.BlockPos offset, net.minecraft.core.BlockPos pos, java.util.List<StructureTemplate.StructureBlockInfo> original,
            java.util.List<StructureTemplate.StructureBlockInfo> processed, StructurePlaceSettings settings) {
        return processed;
    }

    protected StructureProcessorType<?> getType() {
        // A fixed NOP here; the game's getType is abstract and each processor names its own
        // registered type.
        return StructureProcessorType.NOP;
    }
}
