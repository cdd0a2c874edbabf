// Stand-in for Minecraft's StructureTemplatePool: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.pools;

public class StructureTemplatePool {
    public static class Projection {
    }
}
