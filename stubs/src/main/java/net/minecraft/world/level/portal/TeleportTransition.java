// Stand-in for Minecraft's TeleportTransition: only the members that the mod calls.
package net.minecraft.world.level.portal;

public class TeleportTransition {
}
