// Stand-in for Minecraft's StructureProcessorList: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** The processors a template is placed through, in order. */
public class StructureProcessorList {
    private final java.util.List<StructureProcessor> list;

    public StructureProcessorList(java.util.List<StructureProcessor> list) { this.list = java.util.List.copyOf(list); }

    public java.util.List<StructureProcessor> list() { return list; }
}
