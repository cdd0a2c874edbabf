// Stand-in for Minecraft's UseCooldown: only the members that the mod calls.
package net.minecraft.world.item.component;

public class UseCooldown {
}
