// Stand-in for Minecraft's Input: only the members that the mod calls.
package net.minecraft.world.entity.player;

public class Input {
}
