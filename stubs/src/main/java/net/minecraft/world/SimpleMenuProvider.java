// Stand-in for Minecraft's SimpleMenuProvider: only the members that the mod calls.
package net.minecraft.world;

public class SimpleMenuProvider {
}
