// Stand-in for Minecraft's InterpolationHandler: only the members that the mod calls.
package net.minecraft.world.entity;

public class InterpolationHandler {
}
