// Stand-in for Minecraft's StructureProcessorType: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** A kind of structure processor: the codec that stores it. */
@FunctionalInterface
public interface StructureProcessorType<P extends StructureProcessor> {
    /** A processor that changes nothing. */
    StructureProcessorType<StructureProcessor> NOP = () -> com.mojang.serialization.MapCodec.unit(StructureProcessor::new);

    com.mojang.serialization.MapCodec<P> codec();
}
