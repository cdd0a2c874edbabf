// Stand-in for Minecraft's LandRandomPos: only the members that the mod calls.
package net.minecraft.world.entity.ai.util;

public class LandRandomPos {
}
