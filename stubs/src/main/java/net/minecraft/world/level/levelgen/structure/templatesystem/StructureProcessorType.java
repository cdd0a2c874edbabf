// Stand-in for Minecraft's StructureProcessorType: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureProcessorType<T> {
}
