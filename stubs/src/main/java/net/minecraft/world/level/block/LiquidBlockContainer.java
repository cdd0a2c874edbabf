// Stand-in for Minecraft's LiquidBlockContainer: only the members that the mod calls.
package net.minecraft.world.level.block;

public interface LiquidBlockContainer {
}
