// Stand-in for Minecraft's EmptyBlockGetter: only the members that the mod calls.
package net.minecraft.world.level;

public class EmptyBlockGetter {
}
