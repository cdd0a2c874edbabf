// Stand-in for Minecraft's StructureManager: only the members that the mod calls.
package net.minecraft.world.level;

public class StructureManager {
}
