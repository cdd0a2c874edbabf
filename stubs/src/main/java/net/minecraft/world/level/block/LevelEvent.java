// Stand-in for Minecraft's LevelEvent: only the members that the mod calls.
package net.minecraft.world.level.block;

public class LevelEvent {
}
