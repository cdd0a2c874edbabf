// Stand-in for Minecraft's Structure: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
