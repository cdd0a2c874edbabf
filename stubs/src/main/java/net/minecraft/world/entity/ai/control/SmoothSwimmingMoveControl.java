// Stand-in for Minecraft's SmoothSwimmingMoveControl: only the members that the mod calls.
package net.minecraft.world.entity.ai.control;

public class SmoothSwimmingMoveControl {
}
