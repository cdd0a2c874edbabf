// Stand-in for Minecraft's ClipContext: only the members that the mod calls.
package net.minecraft.world.level;

public class ClipContext {
}
